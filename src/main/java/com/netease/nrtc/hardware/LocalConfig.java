/*
 * Loads optional overrides from nrtc.properties into a process-wide singleton. getConfigFile looks
 * for that file in the app's external files config directory, and loadFile reads it. loadFile
 * copies the TURN server as written, but keeps each codec value only if it appears in the
 * CodecOption annotation on the matching key constant; buildCodecMap gathers those annotations by
 * reflection. Callers pass the result of getConfigFile into loadFile, and a null file makes
 * loadFile return false without changing any field.
 */
package com.netease.nrtc.hardware;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.CodecOption;
import com.netease.nrtc.base.reflect.ReflectUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 本地配置文件 nrtc.properties。
 * <p>
 * 读取以下配置项：
 *
 * <pre class="prettyprint">
 * net.server.turn
 * audio.codecs
 * video.encoder
 * video.decoder
 * </pre>
 *
 * 编解码器的取值须在 {@link com.netease.nrtc.base.annotation.CodecOption} 声明的范围内，否则为null。
 */
public class LocalConfig {

    private static LocalConfig instance;

    /**
     * The codec keys, each with the values that it takes (those VoiceCodecSelector and
     * CodecTypeMapper know); buildCodecMap reads them.
     */
    @CodecOption({"isac", "ilbc", "g711", "opus"})
    private static final String AUDIO_CODECS = "audio.codecs";

    @CodecOption({"i420", "openh264", "ffmpeg", "hw_h264"})
    private static final String VIDEO_ENCODER = "video.encoder";

    @CodecOption({"i420", "openh264", "ffmpeg", "hw_h264"})
    private static final String VIDEO_DECODER = "video.decoder";

    /**
     * 本地配置是否已加载。
     */
    public boolean loaded = false;

    /**
     * 选择的TURN SERVER
     */
    public String turnServer;

    /**
     * 选择的音频编解码器。
     */
    public String audioCodecs;

    /**
     * 选择的视频编码器。
     */
    public String videoEncoder;

    /**
     * 选择的视频解码器。
     */
    public String videoDecoder;

    /**
     * Creates the single instance on first use; the second null check inside the lock stops two
     * threads from each creating one.
     */
    public static LocalConfig getInstance() {
        if (null == instance) {
            synchronized (LocalConfig.class) {
                if (null == instance) {
                    instance = new LocalConfig();
                }
            }
        }
        return instance;
    }

    private LocalConfig() {
    }

    /**
     * 读取本地配置文件。
     *
     * @param config 本地配置文件
     * @return true 成功 / false 失败
     */
    public final boolean loadFile(File config) {
        // If the file cannot be opened or parsed, loadFile logs the error and returns false.
        // Fields assigned before the failure keep their new values.
        if (null != config) {
            final Properties properties = new Properties();
            final Map<String, CodecOption> options = buildCodecMap();
            try {
                properties.load(new BufferedInputStream(new FileInputStream(config)));
                // The TURN server is taken as written, without any check; a missing key gives
                // null.
                turnServer = properties.getProperty("net.server.turn");

                audioCodecs = properties.getProperty("audio.codecs");
                // A missing key gives null, which is never in the allowed list, so the field stays
                // null. For example, "opus" is kept, while "OPUS" or "aac" becomes null.
                audioCodecs = Arrays.asList(options.get("audio.codecs").value()).contains(audioCodecs) ? audioCodecs : null;

                videoEncoder = properties.getProperty("video.encoder");
                videoEncoder = Arrays.asList(options.get("video.encoder").value()).contains(videoEncoder) ? videoEncoder : null;

                videoDecoder = properties.getProperty("video.decoder");
                videoDecoder = Arrays.asList(options.get("video.decoder").value()).contains(videoDecoder) ? videoDecoder : null;

                return true;
            } catch (Exception e) {
                Trace.error("LocalConfig", "parse local config error: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * 收集本类中带 {@link CodecOption} 注解的静态字段：字段值 => 注解。
     */
    private static Map<String, CodecOption> buildCodecMap() {
        final Map<String, CodecOption> options = new HashMap<>();
        for (Field field : ReflectUtils.getFields(LocalConfig.class)) {
            final CodecOption codec = ReflectUtils.getAnnotation(field, CodecOption.class);
            if (null != codec) {
                try {
                    // Each key is the field's own string value, such as "audio.codecs", so
                    // loadFile can look the annotation up by property name. Fields that cannot be
                    // read are skipped after printing the error.
                    options.put((String) field.get(null), codec);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return options;
    }

    /**
     * 获取本地的配置文件。
     * <p>
     * 通过context获取外部存储放在Android/data/packageName/files/config/nrtc.properties
     * @return 配置文件File对象。如果不存在，返回null。
     */
    public static File getConfigFile(Context context) {
        // Returns null when external storage gives no directory, when the config directory or file
        // does not exist, or when nrtc.properties is a directory.
        final File directory = context.getExternalFilesDir("config");
        if (null != directory && directory.exists() && directory.isDirectory()) {
            final File config = new File(directory, "nrtc.properties");
            if (config.exists() && !config.isDirectory()) {
                return config;
            }
        }
        return null;
    }
}
