package com.belteria.qifteli.services;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.belteria.qifteli.common.AccelerometerListener;

import java.util.List;

/**
 * Static access to the accelerometer. isSupported must run first, since it keeps the context
 * that startListening takes the SensorManager from. Only one listener is registered at a time.
 */
public class AccelerometerManager {

    /**
     * A reading counts as a shake when its magnitude exceeds gravity by more than this, in m/s².
     */
    private static final float SHAKE_THRESHOLD = 5f;
    /**
     * Minimum time in milliseconds between two reported shakes.
     */
    private static final long SHAKE_INTERVAL = 500;

    private static Context aContext;
    private static SensorManager sensorManager;
    private static AccelerometerListener listener;
    private static boolean running = false;
    private static long lastShake;

    private static final SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            listener.onAccelerationChanged(x, y, z);

            // A device at rest reads about GRAVITY_EARTH, so only the part above it is force.
            float force = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
            long now = SystemClock.uptimeMillis();
            if (force > SHAKE_THRESHOLD && now - lastShake >= SHAKE_INTERVAL) {
                lastShake = now;
                listener.onShake(force);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static boolean isListening() {
        return running;
    }

    public static void stopListening() {
        running = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Also keeps the context for startListening.
     */
    public static boolean isSupported(Context context) {
        aContext = context;
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return !manager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
    }

    /**
     * Every reading goes to onAccelerationChanged; onShake fires at most once per SHAKE_INTERVAL.
     */
    public static void startListening(AccelerometerListener accelerometerListener) {
        // A second registration of the same listener would be refused, so any earlier one goes
        // first.
        stopListening();
        sensorManager = (SensorManager) aContext.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (!sensors.isEmpty()) {
            listener = accelerometerListener;
            // The first shake after starting is reported at once.
            lastShake = SystemClock.uptimeMillis() - SHAKE_INTERVAL;
            running = sensorManager.registerListener(sensorEventListener, sensors.get(0),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }
}
