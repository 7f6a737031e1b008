/*
 * Chooses an integer audio codec type. A codec name from LocalConfig takes priority when that
 * config is loaded and the name is non-empty. Otherwise the choice depends on the hardware level
 * and on whether this side is the caller.
 */
package com.netease.nrtc.voice.codec;

import android.text.TextUtils;

import com.netease.nrtc.hardware.HardwareLevel;
import com.netease.nrtc.hardware.LocalConfig;

/**
 * @ClassName: VoiceCodecSelector
 */
public final class VoiceCodecSelector {

    public static int selectCodecType(boolean caller) {
        // 云控的优先级高于本地策略
        LocalConfig localConfig = LocalConfig.getInstance();
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls through to the
        // local policy.
        boolean cloudPolicy = localConfig.loaded && !TextUtils.isEmpty(localConfig.audioCodecs);
        if (cloudPolicy) {
            String codec = LocalConfig.getInstance().audioCodecs;
            switch (codec) {
                case "isac":
                    return 6;
                case "ilbc":
                    return 5;
                case "g711":
                    return 2;
                case "opus":
                    return 4;
            }

            // An unrecognized configured name returns -1 instead of falling back to the local
            // policy.
            return -1;
        }

        if (caller) {
            switch (HardwareLevel.getLevel()) {
                case 1:
                    return 2;
                case 2:
                case 3:
                    return 5;
            }

            // A caller at any other hardware level gets 4.
            return 4;
        }

        // Non-caller results are parsed from string literals: level 1 gives 25, level 2 gives 52,
        // and any other level gives 4526.
        switch (HardwareLevel.getLevel()) {
            case 1:
                return Integer.parseInt("25");
            case 2:
                return Integer.parseInt("52");
        }

        return Integer.parseInt("4526");
    }

}
