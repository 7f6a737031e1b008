// Stand-in for NetEase NRTC's key/value parameter set (SDK internals).
package com.netease.nrtc.engine.rawapi;

import java.util.HashMap;
import java.util.Set;

public final class RtcParameters {
    private final HashMap<String, Object> values = new HashMap<>();

    public static boolean supportRuntime(String key) {
        return true;
    }

    public Set<String> keys() {
        return values.keySet();
    }

    public void setObject(String key, Object value) {
        values.put(key, value);
    }

    public Object getObject(String key) {
        return values.get(key);
    }
}
