/*
 * Detects shakes from the accelerometer. start registers for events and stop unregisters. Each
 * event arriving at least 70 ms after the last processed one is compared with the previous reading
 * to estimate a speed, and a speed of 4000 or more calls the registered OnShakeListener.
 */
package com.calsavex.funmily.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 使用加速度传感器检测摇晃，速度超过阈值时回调 OnShakeListener。
 */
public class ShakeListener implements SensorEventListener {
	private static final int SPEED_SHRESHOLD = 4000; // 速度阈值
	private static final int UPTATE_INTERVAL_TIME = 70; // 两次检测的时间间隔
	private SensorManager sensorManager;// 传感器管理器

	private Context mContext;
	// 运动检测
	private Sensor sensor;
	// 用来标记上一个加速度的值
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;
	// 摇晃监听接口
	private OnShakeListener onShakeListener;

	public interface OnShakeListener {
		public void onShake();
	}

	public ShakeListener(Context c) {
		mContext = c;
	}

	public void start() { // 启动监视器.
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// 获取加速度传感器
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (sensor != null) {
			// 注册监听器
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		// lastUpdateTime starts at 0, so the first event's interval is the whole epoch time and
		// its speed comes out near zero.
		long timeInterval = currentUpdateTime - lastUpdateTime;
		if (timeInterval < UPTATE_INTERVAL_TIME)
			return;
		lastUpdateTime = currentUpdateTime;
		// 传感器信息改变时执行该方法
		float[] values = event.values;
		float x = values[0]; // x轴方向的重力加速度，向右为正
		float y = values[1]; // y轴方向的重力加速度，向前为正
		float z = values[2]; // z轴方向的重力加速度，向上为正

		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		lastX = x;
		lastY = y;
		lastZ = z;

		// Delta magnitude per millisecond times 10000: a change of 28 over 70 ms gives 28 / 70 *
		// 10000 = 4000, the least that counts at that interval, while 3 over 70 ms gives about
		// 429.
		double speed = Math.sqrt(
				(double) (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)) / timeInterval * 10000;
		// 达到速度阀值，发出提示
		if (speed >= SPEED_SHRESHOLD) {
			onShakeListener.onShake();
		}

	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

}
