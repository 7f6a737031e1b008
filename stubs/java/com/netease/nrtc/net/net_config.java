// Stand-in for NetEase NRTC's network join settings (SDK internals): the fields RtcEngineImpl sets.
package com.netease.nrtc.net;

public final class net_config {
    public String id, channel, proxyip, turnip, log_path, client_name, encrypt_token, bypass_rtmp_url;
    public String net_proxy_scheme, net_proxy_username, net_proxy_password, net_proxy_address;
    public int checkproxy, checkp2p, checkpull, client_type, peer_client_type, app_key_source, log_level;
    public int video_parameter, video_resolution, audio_parameter, voip_mode, encrypt_type, net_type, isp_type;
    public int os_type, screen_resolution, participant_mode, bandwidth_threshold, packetloss_threshold;
    public int codec_rate_max_threshold, codec_rate_min_threshold, rate_down_weight, rate_up_weight;
    public int rtt_max_threshold, rtt_min_threshold;
    public boolean double_tunnel, use_net_proxy, support_audio_record, support_video_record, multi_user;
    public boolean bypass_is_host, support_bypass_rtmp, audio_high_quality;
}
