/*
 * A holder for memory figures, CPU description, device identifiers and startup time, filled
 * through setters and without getters.
 */
package com.lorvalio.ysmplayer.test;

/**
 * Memory, CPU and identity of the device under test.
 */
public class SystemInfo {
    private String[] totalMemory, cpuInfo;
    private String androidId, deviceId, macAddress;
    /**
     * Boxed Long arrays, so single entries may be null; each array is stored as passed.
     */
    private Long[] romMemory, sdcardMemory;
    private long startupTime;

    public void setTotalMemory(String[] totalMemory) { this.totalMemory = totalMemory; }
    public void setAndroidId(String androidId) { this.androidId = androidId; }
    public void setCpuInfo(String[] cpuInfo) { this.cpuInfo = cpuInfo; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public void setRomMemory(Long[] romMemory) { this.romMemory = romMemory; }
    public void setSdcardMemory(Long[] sdcardMemory) { this.sdcardMemory = sdcardMemory; }
    public void setStartupTime(long startupTime) { this.startupTime = startupTime; }
}
