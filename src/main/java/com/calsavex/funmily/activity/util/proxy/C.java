/*
 * Constants for a local HTTP proxy: the loopback address and port, the fixed pieces of a GET
 * request line and a response status line, and the buffer directory.
 */
package com.calsavex.funmily.activity.util.proxy;

import android.os.Environment;

public class C {
    public static final String LOCAL_IP_ADDRESS = "127.0.0.1";

    public static final String HTTP_REQUEST_BEGIN = "GET ";
    public static final int    HTTP_PORT = 80;
    public static final String HTTP_REQUEST_LINE1_END = " HTTP/";
    public static final String HTTP_BODY_END = "\r\n\r\n";
    public static final String HTTP_RESPONSE_BEGIN = "HTTP/1.1 ";

    /**
     * Recomputed on every call under the external storage root.
     */
    public static String getBufferDir(){
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ProxyBuffer/files";
    }
    
}
