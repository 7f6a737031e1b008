// Stand-in for NetEase NRTC's orientation sensor listener (SDK internals): plain, finds no sensor.
package com.netease.nrtc.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public abstract class WindowOrientationListener {
    public static class SensorListener implements SensorEventListener {
        public void reset() {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    public final Object lock = new Object();
    public final Handler handler;
    public final SensorManager sensorManager;
    public final SensorListener sensorListener = new SensorListener();
    public Sensor sensor;
    public int rate = SensorManager.SENSOR_DELAY_UI;
    public boolean enabled;

    public WindowOrientationListener(Context context, Handler handler) {
        this.handler = handler;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public abstract void onRotationChanged(int rotation);
}
