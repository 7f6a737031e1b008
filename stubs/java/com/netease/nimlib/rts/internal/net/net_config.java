// Stand-in for NetEase IM SDK's real-time session network settings (SDK internals).
package com.netease.nimlib.rts.internal.net;

public final class net_config {
    public String id, channel, proxyip, turnip, log_path, client_name, encrypt_token;
    public int checkproxy, client_type, log_level, encrypt_type, net_type, isp_type, os_type, support_record;
}
