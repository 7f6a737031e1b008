// Stand-in for NetEase NRTC's recording sink (SDK internals).
package com.netease.nrtc.rec;

public interface RecordSink {
    void attachSession(long recEngine);
}
