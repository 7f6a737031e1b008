/*
 * Probes the device's audio stack and grades how well it works. startTest runs four stages in a
 * fixed order. First it stores the minimum recorder and player buffer sizes and the Bluetooth
 * state. Then it lists codecs and picks the first encoder advertising the AAC MIME type, makes
 * three short reads from the microphone and camcorder sources, and finally pushes buffers through
 * an AAC encoder and times it. The order matters: recording sizes its buffers from stage one, and
 * encoding opens the codec named in stage two. Every stage fills one shared AudioInfo and raises
 * one shared severity (0 clean, 1 warning, 2 error), which startTest returns.
 */
package com.lorvalio.ysmplayer.test;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import com.lorvalio.ysmplayer.FlyMediaUtils;
import com.lorvalio.ysmplayer.utils.SimpleLogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance is meant for one run: severity is never reset and AudioInfo fills in place, so a
 * second startTest starts from the severity the first one left.
 */
public class AudioEncodingTest {

    /**
     * Result record the stages fill; getAudioInfo hands out this same object, so a caller holding
     * it sees later writes.
     */
    private AudioInfo audioInfo;
    private SimpleLogUtil logger;
    /**
     * Worst outcome so far; the code only ever sets it to 2 or to max(severity, 1), so it never
     * goes down.
     */
    private int severity;

    private int sampleRate;
    private int channelCount;
    private int bitrate;
    private String mimeType;

    public AudioEncodingTest() {
        this.audioInfo = new AudioInfo();
        this.logger = new SimpleLogUtil("AudioTest");
        this.severity = 0;

        // Capture and encode settings: 44100 Hz, two channels, 128000 bit/s and the AAC MIME type.
        // The buffer-size queries and the recorder use mono regardless of channelCount.
        this.sampleRate = 44100;
        this.channelCount = 2;
        this.bitrate = 128000;
        this.mimeType = "audio/mp4a-latm";
    }

    public SimpleLogUtil getLogger() {
        return this.logger;
    }

    public int getSeverity() {
        return this.severity;
    }

    public AudioInfo getAudioInfo() {
        return this.audioInfo;
    }

    /**
     * Runs the stages one after another on the calling thread; recorder reads block until audio
     * arrives, which is why TestMain calls this from its AsyncTask.
     */
    public int startTest() {
        // 获取Audio静态信息:
        this.getStaticAudioInfo();

        // 查询支持Audio硬件编码的信息:
        this.getAudioCodecInfo();

        // 测试录音:
        this.testRecording(MediaRecorder.AudioSource.MIC);
        // The second pass uses the camcorder source with the same rate, format and buffer size, so
        // both sources are checked under the same settings.
        this.testRecording(MediaRecorder.AudioSource.CAMCORDER);

        // 测试aac编码:
        this.testAacEncoding();

        return this.severity;
    }

    // 获取Audio静态信息:
    private int getStaticAudioInfo() {
        logger.info("Enter getStaticAudioInfo.");

        // 获取最小缓冲区大小
        int recorderMinBuffsize = AudioRecord.getMinBufferSize(this.sampleRate,
                                                               AudioFormat.CHANNEL_IN_MONO,
                                                               AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports failure through negative codes rather than exceptions, so both
        // error values are filtered before storing; on failure the AudioInfo size is left unset
        // and severity becomes 2.
        if (AudioRecord.ERROR_BAD_VALUE != recorderMinBuffsize &&
            AudioRecord.ERROR != recorderMinBuffsize) {
            this.audioInfo.setRecorderMinBufferSize(recorderMinBuffsize);
        } else {
            this.logger.error("AudioRecord.getMinBufferSize return: %d",
                              recorderMinBuffsize);
            this.severity = 2;
        }
        int playerMinBuffsize = AudioTrack.getMinBufferSize(this.sampleRate,
                                                             AudioFormat.CHANNEL_OUT_MONO,
                                                             AudioFormat.ENCODING_PCM_16BIT);
        if (AudioTrack.ERROR_BAD_VALUE != playerMinBuffsize &&
            AudioTrack.ERROR != playerMinBuffsize) {
            this.audioInfo.setPlayerMinBufferSize(playerMinBuffsize);
        } else {
            this.logger.error("AudioTrack.getMinBufferSize return: %d",
                              playerMinBuffsize);
            this.severity = 2;
        }

        boolean isBluetoothConnected = FlyMediaUtils.isBluetoothConnected();
        this.audioInfo.setIsBluetoothConnected(isBluetoothConnected);

        return this.severity;
    }

    // 查询支持Audio硬件编码的信息:
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private int getAudioCodecInfo() {
        // Below API 16 MediaCodec is not available, so the stage is skipped without changing
        // severity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return this.severity;
        }

        logger.info("Enter getAudioCodecInfo.");
        List<String> audioEncoderList = new ArrayList<String>();
        List<String> audioDecoderList = new ArrayList<String>();
        MediaCodecInfo aacMediaCodecInfo = null;
        boolean found = false;

        // Every codec on the device, audio or video, goes into the encoder or decoder list
        // according to its isEncoder flag.
        int mediaCodecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < mediaCodecCount; i++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            String codecName = mediaCodecInfo.getName();
            String[] types = mediaCodecInfo.getSupportedTypes();

            // 获取支持的编码格式类型:
            String info = codecName;
            // Builds a line like "codecA [ audio/mp4a-latm, video/avc, ]", with a comma before the
            // closing bracket; a null type array leaves just the name.
            if (types != null) {
                info += " [ ";
                for(String type : types) {
                    info += type + ", ";
                }
                info += "]";
            }

            if (mediaCodecInfo.isEncoder()) {
                audioEncoderList.add(info);

                // 获取支持Aac编码的mediaCodecInfo:
                String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                // The found flag stops the search at the first encoder listing the MIME type;
                // later AAC encoders are listed but never chosen.
                for (int j = 0; j < supportedTypes.length && !found; j++) {
                    if (supportedTypes[j].equals(this.mimeType)) {
                        found = true;
                        aacMediaCodecInfo = mediaCodecInfo;
                    }
                }
            } else {
                audioDecoderList.add(info);
            }
        }
        String[] audioEncoderInfo = new String[audioEncoderList.size()];
        String[] audioDecoderInfo = new String[audioDecoderList.size()];
        this.audioInfo.setAudioMediaEncoderInfo(audioEncoderList.toArray(audioEncoderInfo));
        this.audioInfo.setAudioMediaDecoderInfo(audioDecoderList.toArray(audioDecoderInfo));

        try {
            // 通过mediaCodecInfo.getName()来构建mediaCodec:
            if (null != aacMediaCodecInfo) {
                // The name is stored before creation is tried, so testAacEncoding can open the
                // same codec even if creation here throws.
                this.audioInfo.setAacEncoderName(aacMediaCodecInfo.getName());
                MediaCodec mediaCodec = MediaCodec.createByCodecName(aacMediaCodecInfo.getName());
                if (null == mediaCodec) {
                    this.logger.error("MediaCodec.createByCodecName return null: %s",
                                      aacMediaCodecInfo.getName());
                    this.severity = 2;
                } else {
                    // getCodecInfo needs API 18, so older devices store MediaCodec.toString()
                    // instead of the codec name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        this.audioInfo.setAacMediaCodecInfoByName(mediaCodec.toString());
                    } else {
                        this.audioInfo.setAacMediaCodecInfoByName((mediaCodec.getCodecInfo()).getName());
                    }
                    mediaCodec.release();
                }
            }

            // 通过mimeType来构建mediaCodec:
            MediaCodec mediaCodec = MediaCodec.createEncoderByType(this.mimeType);
            // This second lookup lets the platform choose an encoder by MIME type, so the stored
            // name can be compared with the one chosen by search; each codec is released right
            // after its name is read.
            if (null == mediaCodec) {
                this.logger.error("MediaCodec.createEncoderByType return null: %s",
                                  this.mimeType);
                this.severity = 2;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    this.audioInfo.setAacMediaCodecInfoByType(mediaCodec.toString());
                } else {
                    this.audioInfo.setAacMediaCodecInfoByType((mediaCodec.getCodecInfo()).getName());
                }
                mediaCodec.release();
            }
        } catch (Exception e) {
            // Any creation error lands here and sets severity 2; an exception in the first lookup
            // also skips the second one.
            this.logger.error("Get MediaCodec failed: %s", e.getMessage());
            this.severity = 2;
        }

        return this.severity;
    }

    // 测试录音:
    private int testRecording(int audioSource) {
        this.logger.info("Enter getAudioCodecInfo: audioSource=%d", audioSource);

        // 创建AudioRecord:
        AudioRecord audioRecord = null;
        try {
            // The constructor throws IllegalArgumentException for unsupported parameters; that
            // case is caught at the end and the finally block still releases whatever was created.
            audioRecord = new AudioRecord(audioSource,
                                          this.sampleRate,
                                          AudioFormat.CHANNEL_IN_MONO,
                                          AudioFormat.ENCODING_PCM_16BIT,
                                          this.audioInfo.getRecorderMinBufferSize());

            // A recorder can be constructed yet unusable, which shows only through getState.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                this.logger.error("new AudioRecord failed with state: " +
                                  audioRecord.getState());
                this.severity = 2;
            } else {
                // Each read asks for half the minimum buffer: with a minimum of 3584 bytes that is
                // 1792 bytes, 896 16-bit mono samples, about 20 ms at 44100 Hz.
                int bufferSize = this.audioInfo.getRecorderMinBufferSize() / 2;
                byte[] recorderData = new byte[bufferSize];
                // Holds the return value of each of the three reads, error codes included.
                Integer[] bufferSizes = new Integer[3];

                // 开始录音:
                boolean startFlag = true;
                // If start fails, no reads happen, startFlag stays false, and nothing is added to
                // AudioInfo for this source.
                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    this.logger.error("AudioSource " + audioSource +
                                 " startRecording Exception: " +
                                 e.getMessage());
                    this.severity = 2;
                    startFlag = false;
                }

                // 读取录音数据:
                for (int i = 0; startFlag && i < 3; i++) {
                    // read指事件阻塞的, 因此只有在录音数据buffer充满的时候才会回调!
                    // 所以此处会引起阻塞!!! 如果要在录音的时候做编码测试会不方便..
                    int size = audioRecord.read(recorderData, 0, bufferSize);
                    // A failed read is logged but its error code is still stored and the loop goes
                    // on, so once recording starts all three slots are filled.
                    if (size == AudioRecord.ERROR_INVALID_OPERATION ||
                        size == AudioRecord.ERROR_BAD_VALUE) {
                        this.logger.error("AudioSource " + audioSource +
                                          " read failed with error: " + size);
                        this.severity = 2;
                    }
                    bufferSizes[i] = size;
                }

                // 停止录音:
                if (startFlag) {
                    // 添加读取到的录音数据的大小:
                    this.audioInfo.addRecorderFirstThreeBufferSizes(audioSource, 
                                                                    bufferSizes);
                    // 释放录音资源:
                    try {
                        // stop is only attempted after a successful start.
                        audioRecord.stop();
                    } catch (IllegalStateException e) {
                        this.logger.error("AudioSource " + audioSource +
                                     " stop Exception: " + e.getMessage());
                        this.severity = 2;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            this.logger.error("AudioSource " + audioSource +
                              " Exception: " + e.getMessage());
            this.severity = 2;
        } finally {
            // release runs on every path once the object exists, including after a failed state
            // check.
            if (null != audioRecord) {
                audioRecord.release();
            }
        }
        return this.severity;
    }

    // 测试aac编码:
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int testAacEncoding() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return this.severity;
        }

        // 初始化MediaCodec:
        logger.info("Enter testAacEncoding.");
        boolean encodingSucceed = false;
        MediaCodec mediaCodec = null;
        // The encoder is opened by the name found in getAudioCodecInfo; if creation throws, the
        // outer catch sets severity 2 and mediaCodec stays null.
        try {
            // 调用MediaCodec的静态方法创建:
            // 获取mediaCodec不能硬编码, 在不同的机器上需要动态获取
            // 此处可替换为getAudioCodecInfo中获得的*CodecName, 或编码器类型['audio/mp4a-latm']!
            mediaCodec = MediaCodec.createByCodecName(
                    this.audioInfo.getAacEncoderName());
            MediaFormat format = MediaFormat.createAudioFormat(this.mimeType,
                                                               this.sampleRate,
                                                               this.channelCount);
            // Bitrate 128000 and the AAC Low Complexity profile complete the format; sample rate
            // and channel count come from createAudioFormat.
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, this.sampleRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                              MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            try{
                // A configure failure on the named codec counts only as a warning and triggers a
                // retry with an encoder chosen by MIME type; if the retry also fails, the outer
                // catch raises severity to 2.
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                this.logger.warn("mediaCodec.configure exception 1: " + e.getMessage());
                this.severity = Math.max(this.severity, 1);
                // 尝试通过MediaCodec.createEncoderByType创建再试:
                mediaCodec = MediaCodec.createEncoderByType(this.mimeType);
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
        } catch (Exception e) {
            this.logger.error("mediaCodec.configure exception 2: " + e.getMessage());
            this.severity = 2;
        }

        // 测试编码:
        byte[] audioData = new byte[1024];
        int count = 100;
        long start = System.currentTimeMillis();
        try {
            // If creation or configuration failed above, start throws here and the catch sets
            // severity 2; finally releases the codec whenever one exists.
            mediaCodec.start();
            // Each round feeds one buffer without waiting, then drains whatever output is ready;
            // one round yielding a non-empty, non-config buffer is enough to count as success.
            while (count-- > 0) {
                this.offerEncoder(mediaCodec, audioData);
                if (this.getEncoder(mediaCodec)) {
                    encodingSucceed = true;
                }
            }
            // The time covers all 100 feed-and-drain rounds and is stored only when no exception
            // stops the loop.
            this.audioInfo.setEncodingTime(System.currentTimeMillis() - start);
            mediaCodec.stop();
        } catch (Exception e) {
            this.logger.error("mediaCodec.configure exception: " +
                              e.getMessage());
            this.severity = 2;
        } finally {
            if (null != mediaCodec) {
                mediaCodec.release();
            }
        }

        // 检查编码结果:
        if (!encodingSucceed) {
            // Ending without any real output frame is a warning, not an error; max keeps an
            // earlier error at 2.
            this.logger.warn("mediaCodec.encoding falied!");
            this.severity = Math.max(this.severity, 1);
        }

        return this.severity;
    }

    /**
     * Drains encoder output: it waits up to 20 microseconds for the first buffer, then polls with
     * zero timeout until dequeueOutputBuffer returns a negative code, such as try-again or a
     * format or buffer change, which ends the loop. It returns true only if a buffer with data
     * other than codec config was seen; a codec-config buffer instead marks the AAC SPS as found.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean getEncoder(MediaCodec encoder) {
        final int TIMEOUT_USEC = 20;
        boolean encodingSucceed = false;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try {
            // 获取编码后的数据
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo,
                                                                TIMEOUT_USEC);
            while (outputBufferIndex >= 0) {
                // 处理spec头的标志:
                int outputBufIndex = outputBufferIndex;
                int size = bufferInfo.size;
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 找到Aac编码的SPS
                    this.audioInfo.setAacSpsFound(true);
                } else if (size > 0){
                    encodingSucceed = true;
                }
                // Each dequeued buffer is handed back to the codec so it does not run out of
                // output buffers.
                encoder.releaseOutputBuffer(outputBufIndex, false);

                // 获取下一帧的编码后数据:
                outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            this.logger.error("offerEncoder exception: " + e.getMessage());
            this.severity = 2;
        }

        return encodingSucceed;
    }

    // 喂数据给编码器:
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void offerEncoder(MediaCodec encoder, byte[] input) {
        try {
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            // Zero timeout: when no input buffer is free, this round's data is dropped without
            // error.
            int inputBufferIndex = encoder.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // put throws if the codec buffer holds fewer than 1024 bytes; the catch then sets
                // severity 2.
                inputBuffer.put(input);
                // Wall-clock milliseconds scaled to microseconds, so timestamps increase from
                // round to round.
                long presentationTimeUs = System.currentTimeMillis() * 1000;
                // After put, position equals the bytes written, 1024, which becomes the sample
                // size.
                encoder.queueInputBuffer(inputBufferIndex, 0,
                                         inputBuffer.position(),
                                         presentationTimeUs, 0);
            }
        } catch (Exception e) {
            this.logger.error("offerEncoder exception: " + e.getMessage());
            this.severity = 2;
        }
    }

    /**
     * Nothing needs stopping: each stage releases its recorder and codecs before it returns.
     */
    public void stopTest() {
        // 不需要实现....
    }
}
