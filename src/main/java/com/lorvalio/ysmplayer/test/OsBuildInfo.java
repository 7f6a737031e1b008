/*
 * A holder for the device's build values, set one at a time through setters. It has no getters;
 * every string stays null until it is set.
 */
package com.lorvalio.ysmplayer.test;

/**
 * The android.os.Build values of the device under test.
 */
public class OsBuildInfo {
    private String product, cpuABI, tags, versionRelease, model, device, display, brand, board;
    private String fingerPrint, osId, manufacturer, user;
    /**
     * These are the only numeric build values, and they are 0 until set.
     */
    private int versionCodesBase, osSDK;

    public void setProduct(String product) { this.product = product; }
    public void setCpuABI(String cpuABI) { this.cpuABI = cpuABI; }
    public void setTags(String tags) { this.tags = tags; }
    public void setVersionCodesBase(int versionCodesBase) { this.versionCodesBase = versionCodesBase; }
    public void setVersionRelease(String versionRelease) { this.versionRelease = versionRelease; }
    public void setModel(String model) { this.model = model; }
    public void setOsSDK(int osSDK) { this.osSDK = osSDK; }
    public void setDevice(String device) { this.device = device; }
    public void setDisplay(String display) { this.display = display; }
    public void setBrand(String brand) { this.brand = brand; }
    public void setBoard(String board) { this.board = board; }
    public void setFingerPrint(String fingerPrint) { this.fingerPrint = fingerPrint; }
    public void setOsId(String osId) { this.osId = osId; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public void setUser(String user) { this.user = user; }
}
