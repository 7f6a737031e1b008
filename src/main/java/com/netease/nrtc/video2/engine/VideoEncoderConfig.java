/*
 * Chooses video codec and quality levels for a device from its pixel count, hardware level,
 * network type and local overrides, and switches hardware encoding and decoding in HwCodec. When
 * forceHwEncoder is set, the selectors enable the hardware encoder and use it if HwCodec reports
 * it available.
 */
package com.netease.nrtc.video2.engine;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.hardware.DeviceCodecQuirks;
import com.netease.nrtc.hardware.HardwareLevel;
import com.netease.nrtc.hardware.LocalConfig;
import com.netease.nrtc.hardware.network.NetworkType;
import com.netease.nrtc.video2.codec.HwCodec;
import com.netease.nrtc.video2.packet.CodecTypeMapper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoEncoderConfig {
    public static AtomicBoolean forceHwEncoder;
    public static AtomicBoolean forceHwDecoder;
    /**
     * Buckets width times height into levels 1 to 5, with inclusive upper bounds of 40000, 120000,
     * 200000 and 350000 pixels; e.g. 640x480 is 307200 pixels, which is level 4. The product must
     * be positive, as checked by Preconditions.checkArgument.
     */
    public static int getPixelLevel(int i, int i2) {
        int i3 = i * i2;
        Preconditions.checkArgument(i3 > 0);
        long j = (long) i3;
        if (j <= (long) 40000) {
            return 1;
        }
        if (j <= (long) 120000) {
            return 2;
        }
        if (j <= (long) 200000) {
            return 3;
        }
        if (j <= (long) 350000) {
            return 4;
        }
        return 5;
    }

    public static void setHwDecoderEnabled(boolean z) {
        if (z) {
            HwCodec.enableHwDecoder();
        } else {
            HwCodec.disableHwDecoder();
        }
    }

    public static int chooseEncoderProfile(Context context, int i, int i2) {
        boolean z = false;
        LocalConfig config = LocalConfig.getInstance();
        // A loaded local config that names an encoder overrides every rule below.
        if (config.loaded && !TextUtils.isEmpty(config.videoEncoder)) {
            return CodecTypeMapper.codecTypeOf(LocalConfig.getInstance().videoEncoder);
        }
        // Device quirk flag 18 returns 4, the value otherwise chosen only when a hardware encoder
        // is used.
        if (DeviceCodecQuirks.hasFlag(18L)) {
            return 4;
        }
        if (!forceHwEncoder.get()) {
            long pixels = i * i2;
            // Without forcing, hardware is tried only above 200000 pixels, and then only if the
            // count is at least 350000, the hardware level is below 7, or the network type is 10;
            // e.g. 640x480 (307200 pixels) on level 8 over any other network stays at 1.
            if (pixels > 200000
                    && (pixels <= 200000 || pixels >= 350000 || HardwareLevel.getLevel() < 7 || NetworkType.getType(context.getApplicationContext()) == 10)) {
                z = HwCodec.isHwEncoderAvailable();
            }
        } else {
            HwCodec.enableHwEncoder();
            z = HwCodec.isHwEncoderAvailable();
        }
        return z ? 4 : 1;
    }

    /**
     * Passing true skips the hardware check and allows the top level, 11; unknown hardware levels
     * share the level-6 ceiling.
     */
    public static int getMaxDecodeLevel(boolean z) {
        if (z) {
            return 11;
        }
        switch (HardwareLevel.getLevel()) {
            case 1:
                return 3;
            case 2:
            case 3:
                return 4;
            case 4:
            case 5:
                return 5;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return 6;
            default:
                return 6;
        }
    }

    public static int getDeviceEncoderLevel(Context context, boolean z) {
        int i;
        // Hardware levels 6 and 7 fall to the default like unknown levels and get 6; only levels 8
        // to 10 can reach 10, which needs a hardware encoder and, unless forced, network type 20
        // or 10.
        switch (HardwareLevel.getLevel()) {
            case 1:
                i = 1;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                i = 4;
                break;
            case 8:
            case 9:
            case 10:
                boolean z2;
                if (!forceHwEncoder.get()) {
                    int type = NetworkType.getType(context.getApplicationContext());
                    if (type == 20 || type == 10) {
                        z2 = HwCodec.isHwEncoderAvailable();
                    } else {
                        z2 = false;
                    }
                } else {
                    HwCodec.enableHwEncoder();
                    z2 = HwCodec.isHwEncoderAvailable();
                }
                if (z2) {
                    i = 10;
                    break;
                }
                i = 6;
                break;
            default:
                i = 6;
                break;
        }
        int networkType = NetworkType.getType(context.getApplicationContext());
        // A level above 6 can only be 10 here and is capped on other network types to 6, or to 5
        // when z is true; e.g. a forced hardware encoder on level 9 gives 10, and off networks 10
        // and 20 that becomes 6.
        if (i > 6 && networkType != 10 && networkType != 20) {
            i = !z ? 6 : 5;
        }
        return i > 10 ? !z ? 10 : 6 : i;
    }

    /**
     * Only encoder level 4 counts as high.
     */
    public static boolean isHighEncoderLevel(int i) {
        switch (i) {
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keys 1 to 5 map onto the device encoder levels 1, 4, 5, 6 and 10; any other key returns the
     * fallback i2 unchanged.
     */
    public static int mapEncoderLevel(int i, int i2) {
        switch (i) {
            case 1:
                return 1;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 10;
            default:
                return i2;
        }
    }

    public static void setHwEncoderEnabled(boolean z) {
        if (z) {
            HwCodec.enableHwEncoder();
        } else {
            HwCodec.disableHwEncoder();
        }
    }
}
