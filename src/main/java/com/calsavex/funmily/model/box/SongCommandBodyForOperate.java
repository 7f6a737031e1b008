/*
 * Builds a command body that holds an operation's numeric value and an optional item.
 */
package com.calsavex.funmily.model.box;

import com.obtazo.library.abs.AbsModel;

public class SongCommandBodyForOperate extends AbsModel {
    public int type;
    public Object item;

    public SongCommandBodyForOperate(SongCommandBodyForOperateType songCommandBodyForOperateType, Object item) {
        this.type = songCommandBodyForOperateType.getValue();

        // 除了切歌以外的其他命令的body中都有item
        if (songCommandBodyForOperateType != SongCommandBodyForOperateType.NEXT) {
            this.item = item;
        }
    }
}
