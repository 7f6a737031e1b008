/*
 * Maps a video codec name to an integer codec type; any unrecognized name gets the same value as
 * "i420", and a null name throws NullPointerException from the string switch.
 */
package com.netease.nrtc.video2.packet;

/**
 * @ClassName: CodecTypeMapper
 */
public final class CodecTypeMapper {

    public static int codecTypeOf(String codec) {

        switch (codec) {
            case "i420":
                return 3;
            case "openh264":
                return 1;
            case "ffmpeg":
                return 2;
            case "hw_h264":
                return 4;
        }

        return 3;
    }
}
