/*
 * Each constant pairs a numeric operation type with a Chinese label, both fixed when the enum
 * loads; getType gives the number and getDescription gives the label.
 */
package com.calsavex.funmily.model.box;

// 对盒子的某项操作, type as in the box status entries
public enum BoxCommandBodyForOperateType {
    LIVE_COMMAND(2, "直播开关"), VOLUME_COMMAND(6, "音量"), BOX_VEDIO_SWITCH_COMMAND(13, "摄像头开关");

    private int type;
    private String description;

    private BoxCommandBodyForOperateType(int type, String description) {
        this.type = type;
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
