// Stand-in for NetEase NRTC's call configuration (SDK internals): the fields RtcEngineImpl reads.
package com.netease.nrtc.engine.rawapi;

import java.util.List;

public final class RtcConfig {
    public static final class Range {
        public int min, max;
    }

    public static final class Switch {
        public boolean enable;
    }

    public static final class Threshold {
        public int bandwidthThreshold, packetLossThreshold;
    }

    public static final class NetworkProxy {
        public String scheme, userName, userPassword, host;
        public int port;
    }

    public static final class Bitrate {
        public int value, operation;
    }

    public static final class Weight {
        public int up, down;
    }

    public static final class NetOptionalParam {
        public Range rtt2G, rtt3G, rtt4G, rttWifi;
        public Switch p2p, dTunnel;
        public Threshold threshold;
        public NetworkProxy networkProxy;
    }

    public static final class AudioOptionalParam {
        public Bitrate bitrate2G, bitrate3G, bitrate4G, bitrateWifi;
        public Weight weight;
    }

    public static final class VideoOptionalParam {
        public Bitrate bitrateCellular, bitrateWifi, bitrateEthernet;
    }

    public int rtcMode;
    public long userId;
    public long channel;
    public int userType;
    public int peerUserType;
    public int appKeyChannel;
    public String encryptToken;
    public int encrypt_type;
    public List turn;
    public List<String> proxy;
    public NetOptionalParam netOptionalParam;
    public AudioOptionalParam audioOptionalParam;
    public VideoOptionalParam videoOptionalParam;
}
