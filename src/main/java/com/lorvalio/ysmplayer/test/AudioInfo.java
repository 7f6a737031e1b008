/*
 * A holder that an audio test fills through setters. It keeps the minimum buffer sizes of recorder
 * and player, Bluetooth state, encoder and decoder descriptions, AAC encoder details, the first
 * buffer sizes per audio source, the encoding time, and whether an AAC SPS was found. Only the
 * recorder minimum buffer size and the AAC encoder name have getters.
 */
package com.lorvalio.ysmplayer.test;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio findings: buffer sizes, codecs, and the first reads of each audio source.
 */
public class AudioInfo {
    private int recorderMinBufferSize, playerMinBufferSize;
    private boolean isBluetoothConnected, aacSpsFound;
    private String[] audioMediaEncoderInfo, audioMediaDecoderInfo;
    private String aacEncoderName, aacMediaCodecInfoByName, aacMediaCodecInfoByType;
    /**
     * Keyed by audio source. Adding the same source again replaces its earlier sizes, and the
     * array passed in is stored as is.
     */
    private Map<Integer, Integer[]> recorderFirstThreeBufferSizes = new HashMap<Integer, Integer[]>();
    private long encodingTime;

    public int getRecorderMinBufferSize() { return recorderMinBufferSize; }
    public void setRecorderMinBufferSize(int size) { this.recorderMinBufferSize = size; }
    public void setPlayerMinBufferSize(int size) { this.playerMinBufferSize = size; }
    public void setIsBluetoothConnected(boolean connected) { this.isBluetoothConnected = connected; }
    public void setAudioMediaEncoderInfo(String[] info) { this.audioMediaEncoderInfo = info; }
    public void setAudioMediaDecoderInfo(String[] info) { this.audioMediaDecoderInfo = info; }
    public String getAacEncoderName() { return aacEncoderName; }
    public void setAacEncoderName(String name) { this.aacEncoderName = name; }
    public void setAacMediaCodecInfoByName(String info) { this.aacMediaCodecInfoByName = info; }
    public void setAacMediaCodecInfoByType(String info) { this.aacMediaCodecInfoByType = info; }
    public void addRecorderFirstThreeBufferSizes(int audioSource, Integer[] sizes) { recorderFirstThreeBufferSizes.put(audioSource, sizes); }
    public void setEncodingTime(long encodingTime) { this.encodingTime = encodingTime; }
    public void setAacSpsFound(boolean found) { this.aacSpsFound = found; }
}
