/*
 * Holds hard-coded video codec settings for a few devices, chosen by a key of Build.MANUFACTURER
 * and Build.BOARD joined with '#'. deviceFlags gives each known device a bit mask, and formatFlags
 * and hisiCodecNames hold the values behind those bits. The getters switch on the device key to
 * return a preview format, color format, data size or codec name, and throw RuntimeException for
 * any device they do not list. hasFlag reports a bit only after setActive(true); the getters and
 * isDeviceSupported ignore that switch.
 */
package com.netease.nrtc.hardware;

import android.os.Build;

import com.netease.nrtc.base.Trace;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 内部黑魔法。
 */
public final class DeviceCodecQuirks {

    /**
     * Codec names for the HISILICON board, keyed by the same bits (16 encoder, 32 decoder) that
     * formatFlags uses.
     */
    private static final HashMap<Long, String> hisiCodecNames = new HashMap<Long, String>() {{
        put(16L, "OMX.hisi.video.encoder");
        put(32L, "OMX.hisi.video.decoder");
    }};

    // 1 预览格式, 2 编码颜色格式, 4 解码颜色格式, 8 预览数据大小, 16 编码器名, 32 解码器名
    private static final HashMap<Long, Object> formatFlags = new HashMap<Long, Object>() {{
        put(1L, 20);
        put(2L, 19);
        put(4L, 19);
        put(8L, 96);
        put(16L, "OMX.MS.AVC.Encoder");
        put(32L, "OMX.MS.AVC.Decoder");
        put(512L, false);
    }};

    // 设备 => 特性标志位
    private static final HashMap<String, Long> deviceFlags = new HashMap<String, Long>() {{
        // 1023 has every bit from 1 to 512 set, so hasFlag is true for any of the flags on these
        // boards while active.
        put("ZTE Corporation#9280MC", 1023L);
        put("ZTE#9280MC", 1023L);
        put("ZTE Corporation#Mstar mso9280", 1023L);
        put("ZTE#Mstar mso9280", 1023L);

        // 304 is 256 + 32 + 16. It has the encoder and decoder name bits but none of the format
        // bits, which matches getEncoderName and getDecoderName being the only getters that accept
        // this key.
        put("SKYWORTH#HISILICON-HI3798M", 304L);
    }};

    /**
     * Computed once at class load from the build properties; it must match a deviceFlags key
     * exactly, including case and spacing.
     */
    private static final String deviceKey = Build.MANUFACTURER + '#' + Build.BOARD;

    /**
     * Global switch that only hasFlag consults; it starts false, so hasFlag returns false until
     * setActive(true) is called.
     */
    private static AtomicBoolean active = new AtomicBoolean(false);

    public static void setActive(boolean active) {
        Trace.info("Monster_J", "activate the monster : " + active);
        DeviceCodecQuirks.active.set(active);
    }

    public static boolean isActive() {
        return active.get();
    }

    public static boolean isDeviceSupported() {
        return deviceFlags.keySet().contains(deviceKey);
    }

    /**
     * The values in formatFlags are stored as Object, so these getters depend on the matching
     * entries being Integer or String for their casts to succeed.
     */
    public static int getEncoderColorFormat() {
        switch (deviceKey) {
            case "ZTE#Mstar mso9280":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE Corporation#9280MC":
                return (Integer) formatFlags.get(2L);
        }
        throw new RuntimeException("monster can not find video hw encoder color format!");
    }

    public static int getDecoderColorFormat() {
        switch (deviceKey) {
            case "ZTE#Mstar mso9280":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE Corporation#9280MC":
                return (Integer) formatFlags.get(4L);
        }
        throw new RuntimeException("monster can not find video hw decoder color format!");
    }

    public static String getEncoderName() {
        switch (deviceKey) {
            case "ZTE#Mstar mso9280":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE Corporation#9280MC":
                return (String) formatFlags.get(16L);
            case "SKYWORTH#HISILICON-HI3798M":
                return hisiCodecNames.get(16L);
        }
        throw new RuntimeException("monster can not find video hw encoder!");
    }

    public static String getDecoderName() {
        switch (deviceKey) {
            case "ZTE#Mstar mso9280":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE Corporation#9280MC":
                return (String) formatFlags.get(32L);
            case "SKYWORTH#HISILICON-HI3798M":
                return hisiCodecNames.get(32L);
        }
        throw new RuntimeException("monster can not find video hw decoder!");
    }

    public static int getPreviewFormat() {
        switch (deviceKey) {
            case "ZTE#Mstar mso9280":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE Corporation#9280MC":
                return (Integer) formatFlags.get(1L);
        }
        throw new RuntimeException("monster can not find video preview format!");
    }

    public static int getPreviewDataSize() {
        switch (deviceKey) {
            case "ZTE#Mstar mso9280":
            case "ZTE#9280MC":
            case "ZTE Corporation#Mstar mso9280":
            case "ZTE Corporation#9280MC":
                return (Integer) formatFlags.get(8L);
        }
        throw new RuntimeException("monster can not find video preview data size!");
    }

    /**
     * True only when active, the device is listed, and every bit of flag is set in its mask. For
     * the HISILICON board, hasFlag(48) is true because 304 & 48 == 48, while hasFlag(3) is false
     * because 304 & 3 == 0.
     */
    public static boolean hasFlag(long flag) {
        if (active.get()) {
            return deviceFlags.containsKey(deviceKey)
                && (deviceFlags.get(deviceKey) & flag) == flag;
        } else {
            return false;
        }
    }
}
