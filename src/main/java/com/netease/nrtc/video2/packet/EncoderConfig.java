/*
 * Holds encoder tuning values and serializes them into a JSON object whose keys are the field
 * names with a capital first letter.
 */
package com.netease.nrtc.video2.packet;

import org.json.JSONObject;

public final class EncoderConfig {

    public int temporalLayerNum; // 时域层数
    public int intraPeriod;
    public int numRefFrame; // 参考帧数
    public boolean frameSkip;

    public final String toJson() {
        String jsonStr = null;

        try {
            JSONObject object = new JSONObject();
            object.put("TemporalLayerNum", temporalLayerNum);
            object.put("IntraPeriod", intraPeriod);
            object.put("NumRefFrame", numRefFrame);
            object.put("FrameSkip", frameSkip);

            jsonStr = object.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Stays null if building the JSON throws; the exception is only printed, so callers must
        // handle a null result.
        return jsonStr;
    }
}
