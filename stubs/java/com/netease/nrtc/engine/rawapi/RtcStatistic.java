// Stand-in for NetEase NRTC's call statistics (SDK internals).
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.statistics.VoiceStatRX;

import java.util.HashMap;
import java.util.Map;

public final class RtcStatistic {
    public static final class TrafficStat {
        public long RX, TX;
    }

    public static final class VoiceStatTX {
        public int record;
    }

    public final TrafficStat trafficStat = new TrafficStat();
    public final VoiceStatTX voiceStatTX = new VoiceStatTX();
    public final Map<Long, VoiceStatRX> voiceStatRXMap = new HashMap<>();
}
