/*
 * Answers whether the device has a connected network, or a connected Wi-Fi one, by asking the
 * system ConnectivityManager through the application instance. It also performs one blocking HTTP
 * call per request. request first turns the parameter map into a url-encoded string with encode,
 * then appends that string to the url for get or writes it as the body for post, and reads the
 * whole reply as UTF-8 text. No state is kept between calls, and each request opens and
 * disconnects its own connection on the calling thread.
 */
package com.obtazo.library.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtazo.library.abs.AbsApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Connectivity state and plain HTTP requests with form parameters.
 */
public final class HttpManger {

    /**
     * Lower-case constants that request maps onto the HTTP verbs GET and POST.
     */
    public enum MethodType {
        get, post
    }

    /**
     * A reply with a status other than 2xx.
     */
    public static class HttpException extends IOException {
        /**
         * The status the server replied with; for example, 404 gives the message "HTTP 404".
         */
        public final int code;

        public HttpException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * Both are in ms: the connection gets 15 s to open, and a read that sees 30 s of silence fails
     * with a SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private HttpManger() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AbsApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active, and both callers then report
        // false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkOnWifi() {
        NetworkInfo info = activeNetwork();
        // Only Wi-Fi counts, so a connected mobile or other network type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Sends params as a query string (get) or a url-encoded form (post) and returns the reply body.
     */
    public static String request(String url, MethodType type, Map<String, String> headers,
                                 Map<String, String> params) throws IOException {
        String query = encode(params);
        // Only get puts the params in the url, and an empty query adds nothing, so no bare '?' is
        // appended.
        if (type == MethodType.get && query.length() > 0) {
            // Uses '&' when the url already has a query; for example, "a?x=1" plus "y=2" gives
            // "a?x=1&y=2".
            url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(type == MethodType.get ? "GET" : "POST");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // A header with a null name or value is skipped rather than passed to
                    // setRequestProperty.
                    if (h.getKey() != null && h.getValue() != null) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            if (type == MethodType.post) {
                // For post the same encoded string is the body. Fixed-length streaming needs the
                // exact byte count before the stream opens, and the body must be written before
                // getResponseCode sends the request.
                byte[] body = query.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status outside 200..299 throws HttpException carrying the code, and the body is
            // then not read.
            if (code < 200 || code >= 300) {
                throw new HttpException(code);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Collects every chunk before decoding, so a multibyte UTF-8 character split
                // across two reads still decodes correctly.
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs after the stream is closed or after any failure, so the connection is released
            // on every path.
            conn.disconnect();
        }
    }

    /**
     * Builds key=value pairs joined by '&', with each side URL-encoded in UTF-8. A null value
     * becomes an empty one ("k="), a null map gives "", and pairs follow the map's iteration
     * order.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
