/*
 * Gives each publish session its own codecs: initAudioCodec and initVideoCodec must both return 0
 * before the parent's startPublish runs. Any failure, and every stopPublish, ends with
 * uninitCodecs.
 */
package com.lorvalio.ysmplayer.recorder;

import android.os.Handler;

/**
 * The one-step RTMP publisher FlyRtmpRecorder drives: FlyRtmpPublisher2 (whose natives stay bound
 * to its own name) with its codecs set up when publishing starts and torn down when it stops.
 */
public class FlyRtmpPublisher extends FlyRtmpPublisher2 {

    public FlyRtmpPublisher(Handler messageHandler) {
        super(messageHandler);
    }

    @Override
    public boolean startPublish(String publishUrl) {
        if (initAudioCodec() != 0 || initVideoCodec() != 0 || !super.startPublish(publishUrl)) {
            uninitCodecs();
            return false;
        }
        return true;
    }

    @Override
    public void stopPublish() {
        super.stopPublish();
        uninitCodecs();
    }
}
