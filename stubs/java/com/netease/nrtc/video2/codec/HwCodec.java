// Stand-in for NetEase NRTC's hardware codec probe (SDK internals): no hardware codec is present.
package com.netease.nrtc.video2.codec;

public final class HwCodec {
    public static void checkEncoders() {
    }

    public static void checkDecoders() {
    }

    public static void enableHwEncoder() {
    }

    public static void disableHwEncoder() {
    }

    public static void enableHwDecoder() {
    }

    public static void disableHwDecoder() {
    }

    public static boolean isHwEncoderAvailable() {
        return false;
    }

    public static boolean isHwEncoderSupported() {
        return false;
    }

    public static boolean isHwEncoderRecommended() {
        return false;
    }

    public static boolean isHwDecoderSupported() {
        return false;
    }

    public static boolean isHwDecoderRecommended() {
        return false;
    }
}
