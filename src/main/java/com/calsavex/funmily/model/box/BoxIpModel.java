/*
 * Gson fills the private fields by reflection, so there are no setters; a key missing from the
 * reply leaves its getter returning null.
 */
package com.calsavex.funmily.model.box;

import java.io.Serializable;

/**
 * The addresses the server knows for a box (box/getIPByDeviceId, filled by Gson).
 */
public class BoxIpModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ip;
	private String wifiIP;
	private String wifiSSID;

	public String getIp() {
		return ip;
	}

	public String getWifiIP() {
		return wifiIP;
	}

	public String getWifiSSID() {
		return wifiSSID;
	}
}
