/*
 * Listener told when a test run starts, at each numbered step, and when it stops.
 */
package com.lorvalio.ysmplayer.test;

/**
 * Progress of a TestMain run: start, each of its steps, stop.
 */
public interface TestMainCallback {
    void onTestStart();

    void onTestProgress(int step);

    void onTestStop();
}
