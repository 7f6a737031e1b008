/*
 * Maps a width and height to the key of the closest of seven fixed aspect ratios, building the
 * shared key-to-Ratio table lazily on first use.
 */
package com.netease.nrtc.video2.engine;

import com.netease.nrtc.base.Ratio;

import java.util.HashMap;
import java.util.Map;

public final class AspectRatio {
    public static HashMap<Integer, Ratio> table;

    public static int indexOf(int width, int height) {
        if (table == null) {
            initTable();
        }
        // Compares width over height with each entry's ratio and keeps the key with the smallest
        // absolute difference; e.g. 1280x720 gives 1.777, which exactly matches 16:9, so 6 is
        // returned. The difference must also beat the ratio itself, or 0 is returned; a height of
        // 0 also returns 0.
        float width2 = (float) width / ((float) height);
        float minDerta = width2;
        int tag = 0;
        for (Map.Entry<Integer, Ratio> next : table.entrySet()) {

            float deta = (((float) next.getValue().width) / ((float) next.getValue().height)) - width2;
            if (Math.abs(deta) < minDerta) {
                int key = next.getKey();
                minDerta = Math.abs(deta);
                tag = key;
            }
        }
        return tag;
    }

    /**
     * The null check inside the class lock lets concurrent first callers build the table only
     * once.
     */
    public static synchronized void initTable() {
        synchronized (AspectRatio.class) {
            if (table == null) {
                table = new HashMap<>();
                table.put(1, new Ratio(1, 1));
                table.put(2, new Ratio(3, 2));
                table.put(3, new Ratio(2, 3));
                table.put(4, new Ratio(4, 3));
                table.put(5, new Ratio(3, 4));
                table.put(6, new Ratio(16, 9));
                table.put(7, new Ratio(9, 16));
            }
        }
    }
}
