/*
 * Drives the shake screen with fake accelerometer readings against a JobWorld holding the
 * signed-in account and its box. Setup signs in, connects the box, adds an accelerometer to the
 * shadow sensor manager and brings the activity to visible. Each test then pushes readings through
 * the shadow's listeners and polls the world's gift count.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A shake of the phone plays its sound and sends one gift to the box; shaking again at once is refused. */
@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets its own world, which tearDown
	 * stops.
	 */
	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
	}

	private ActivityController<ShakeActivity> controller;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void shakeScreen() throws Exception {
		world.signIn("13800000015", "secret");
		world.connectBox();
		controller = Robolectric.buildActivity(ShakeActivity.class).create();
		sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added after create but before start and resume, so a lookup done in those
		// steps finds it.
		sensors.addSensor(accelerometer);
		controller.start().resume().visible();
	}

	@Test
	public void shakeSendsAGift() throws Exception {
		Map<Integer, Integer> sounds = ReflectionHelpers.getField(controller.get(), "soundPoolMap");
		assertEquals(2, sounds.size()); // both sounds opened from the assets
		SoundPool pool = ReflectionHelpers.getField(controller.get(), "sndPool");

		shake(sensors, accelerometer);
		// The shadow pool's record of plays is private and read by reflection. Its first entry
		// must carry the id stored under key 0 of the activity's map.
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		assertEquals((int) sounds.get(0), played.get(0).soundId);
		assertTrue(Looping.until(() -> world.box.gifts() == 1, 10000));
		shake(sensors, accelerometer);
		assertEquals("休息一下，等会再摇", ShadowToast.getTextOfLatestToast());
		// Checking the count after the toast shows the refused shake sent nothing to the box.
		assertEquals(1, world.box.gifts());
	}

	@Test
	public void leavingDuringTheShakeStopsListening() throws Exception {
		sendShake(sensors, accelerometer);
		controller.pause(); // before the shake's animation ends
		assertTrue(Looping.until(() -> world.box.gifts() == 1, 10000)); // it has ended
		// Once the shake has run its course while paused, no listener may be left on the sensor
		// manager.
		assertTrue(sensors.getListeners().isEmpty());
	}

	private static void shake(ShadowSensorManager sensors, Sensor accelerometer) throws Exception {
		sendShake(sensors, accelerometer);
		// The condition is never true, so this runs the loop for the whole timeout of 100, letting
		// the shake's effects land before the caller checks them.
		Looping.until(() -> false, 100);
	}

	private static void sendShake(ShadowSensorManager sensors, Sensor accelerometer) throws Exception {
		// Every axis goes 0, 40, 0, with 80 ms between readings; this jump and fall is what the
		// tests send as one shake.
		for (float v : new float[] {0, 40, 0}) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {v, v, v}).build());
			Thread.sleep(80);
		}
	}
}
