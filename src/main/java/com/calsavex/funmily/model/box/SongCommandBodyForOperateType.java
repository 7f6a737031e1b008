/*
 * Lists the song operations, each pairing the numeric code put into command bodies with a
 * description, and maps codes back to constants.
 */
package com.calsavex.funmily.model.box;

// 对点歌的某项操作
public enum SongCommandBodyForOperateType {
    ADD(1, "点歌"), NEXT(2, "切歌"), START(2, "立即开始"), REPLAY(3, "重唱"), MUTE(4, "静音"), TOP(5, "置顶"), DELETE(6, "删除"), RESUME_OR_PAUSE(7, "播放/暂停"), RECORDED_VIDEO_OPEN(8, "录像回放"), RECORDED_VIDEO_CLOSE(9, "录像关闭"), RECORDED_VIDEO_DELETE(12,
            "删除录像"), ORIG_ACCOMPANIMENT_SWITCH(13, "原唱伴奏切换"), MULTI(99, "多个指令");

    private int value;
    private String description;

    private SongCommandBodyForOperateType(int value, String description) {
        this.description = description;
        this.value = value;
    }

    private SongCommandBodyForOperateType(String description, int value) {
        this.description = description;
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    /**
     * The setters change the shared constant for every user, which also changes what the lookup
     * below matches.
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the first match, so 2 yields NEXT and
     * never START. An unknown value yields null.
     */
    public static SongCommandBodyForOperateType getSongCommandBodyForOperateTypeByValue(int value) {
        for (SongCommandBodyForOperateType songCommandBodyForOperateType : SongCommandBodyForOperateType.values()) {
            if (songCommandBodyForOperateType.getValue() == value) {
                return songCommandBodyForOperateType;
            }
        }
        return null;
    }
}
