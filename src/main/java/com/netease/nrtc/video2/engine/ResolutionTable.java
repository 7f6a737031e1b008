/*
 * Lazily builds a shared table of eleven numbered video resolutions, from 176x144 up to 1920x1080,
 * and looks them up by key.
 */
package com.netease.nrtc.video2.engine;

import java.util.HashMap;

public final class ResolutionTable {
    static HashMap resolutions;

    /**
     * Runs under the class lock, so the table is filled only once even when first lookups race.
     */
    private static synchronized void initResolutions() {
        synchronized (ResolutionTable.class) {
            if (resolutions == null) {
                resolutions = new HashMap();
                resolutions.put(1, new Resolution(176, 144));
                resolutions.put(2, new Resolution(240, 160));
                resolutions.put(3, new Resolution(320, 240));
                resolutions.put(4, new Resolution(352, 288));
                resolutions.put(5, new Resolution(480, 320));
                resolutions.put(6, new Resolution(640, 480));
                resolutions.put(7, new Resolution(720, 480));
                resolutions.put(8, new Resolution(800, 480));
                resolutions.put(9, new Resolution(960, 720));
                resolutions.put(10, new Resolution(1280, 720));
                resolutions.put(11, new Resolution(1920, 1080));
            }
        }
    }

    public static Resolution getResolution(int i) {
        initResolutions();
        // Only keys 1 through 10 are returned as themselves; any other key, including 11, falls
        // back to key 4, which is 352x288.
        if (i <= 0 || i > 10) {
            return (Resolution) resolutions.get(4);
        }
        return (Resolution) resolutions.get(Integer.valueOf(i));
    }
}
