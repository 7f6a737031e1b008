// Stand-in for NetEase IM SDK's real-time session settings (SDK internals).
package com.netease.nimlib.rts.internal;

import java.util.List;

public final class RtsConfig {
    public String id;
    public long channel;
    public String encryptToken;
    public int encryptType;
    public boolean supportRecord;
    public List<String> turnList;
    public List<String> proxyList;

    public static boolean isProxyEnabled(RtsConfig config) {
        return config.proxyList != null && !config.proxyList.isEmpty();
    }

    /** One try per proxy, or per turn server without proxies. */
    public static int getRetryLimit(RtsConfig config) {
        return isProxyEnabled(config) ? config.proxyList.size() : config.turnList.size();
    }
}
