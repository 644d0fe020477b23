/*
 * Singleton wrapper over Android's sensor service, which is fetched through AppGlobals when the
 * class is first initialized. Register and unregister both ignore a null listener.
 */
package com.xiaomi.appuniverse.data;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

import com.xiaomi.appuniverse.AppGlobals;

public class SensorManager {
    public static final int SENSOR_DELAY_NORMAL = 3;
    public static final int TYPE_LINEAR_ACCELERATION = 10;
    private static final SensorManager instance = new SensorManager();
    private android.hardware.SensorManager manager = ((android.hardware.SensorManager) AppGlobals.getSystemService("sensor"));

    public static SensorManager get() {
        return instance;
    }

    public Sensor getDefaultSensor(int type) {
        return this.manager.getDefaultSensor(type);
    }

    public void registerCallback(SensorEventListener callback) {
        // Uses the same values as TYPE_LINEAR_ACCELERATION and SENSOR_DELAY_NORMAL; if the device
        // lacks that sensor, getDefaultSensor returns null and that null is passed on.
        registerCallback(callback, getDefaultSensor(10), 3);
    }

    public void unregisterCallback(SensorEventListener callback) {
        if (callback != null) {
            this.manager.unregisterListener(callback);
        }
    }

    public void registerCallback(SensorEventListener callback, Sensor sensor, int sensorEvent) {
        if (callback != null) {
            this.manager.registerListener(callback, sensor, sensorEvent);
        }
    }
}
