/*
 * Holds static settings that are read once, when the class loads; server comes from the system
 * property funmily.server when that property is set.
 */
package com.calsavex.checkupdate;

/**
 * Settings of NewGetLastVersionMsgTask: environment and update server (the app server setting).
 */
public final class NewUpdateManager {
    public static int v;
    public static String server = System.getProperty("funmily.server", "http://127.0.0.1:8080/");
}
