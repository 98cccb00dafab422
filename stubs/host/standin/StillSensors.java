/*
 * Readings reach listeners only when sample is called, not at the sampling rate the app asked for,
 * as a real sensor's do.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Stand-in for the device's motion sensors, which the host here lacks: an accelerometer and a
 * magnetometer of a device lying still, face up. Each sample goes to the listeners the app
 * registered, on the calling (main) thread.
 */
public final class StillSensors {
	private static final float[] GRAVITY = { 0f, 0f, SensorManager.GRAVITY_EARTH };
	private static final float[] FIELD = { 0f, 20f, -40f };

	private final ShadowSensorManager manager;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	public StillSensors(Context context) {
		manager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		manager.addSensor(accelerometer);
		manager.addSensor(magnetometer);
	}

	public void sample() {
		long now = System.nanoTime();
		manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, GRAVITY.clone()).setTimestamp(now).build(), accelerometer);
		manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, FIELD.clone()).setTimestamp(now).build(), magnetometer);
	}
}
