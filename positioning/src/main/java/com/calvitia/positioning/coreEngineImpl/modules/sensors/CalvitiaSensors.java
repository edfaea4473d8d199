/*
 * Connects Android sensors to the engine. startListeningSensors registers this object for each of
 * the four mapped sensor types that the device has. onSensorChanged maps each event to the
 * engine's SensorType, copies its values into a list and passes them with the timestamp and
 * accuracy to the private API's addSensorData. Accuracy changes are passed to listeners for the
 * magnetic field sensor only. getMissingSensors lists the mapped types that have no default
 * sensor, and onDestroy unregisters from every sensor and clears the listeners.
 */
package com.calvitia.positioning.coreEngineImpl.modules.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import com.calvitia.core.engine.InertialSensorCallback;
import com.calvitia.core.engine.SensorType;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.Logger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The engine's inertial input: accelerometer, gyroscope, magnetometer and barometer events.
 */
public class CalvitiaSensors implements InertialSensorCallback, SensorEventListener {

    /**
     * One table serves both directions. Engine to Android types is used for registration and the
     * missing check; Android back to engine types is used in toSensorType. A new entry therefore
     * applies to all three.
     */
    private static final Map<SensorType, Integer> ANDROID_TYPES = new EnumMap<>(SensorType.class);

    static {
        ANDROID_TYPES.put(SensorType.ACCELEROMETER, Sensor.TYPE_ACCELEROMETER);
        ANDROID_TYPES.put(SensorType.GYROSCOPE, Sensor.TYPE_GYROSCOPE);
        ANDROID_TYPES.put(SensorType.MAGNETOMETER, Sensor.TYPE_MAGNETIC_FIELD);
        ANDROID_TYPES.put(SensorType.BAROMETER, Sensor.TYPE_PRESSURE);
    }

    private final SensorManager sensorManager;
    private final CalvitiaPrivateApi privateApi;
    private final Set<CoreApi.Sensors.MagnetometerAccuracyListener> magnetometerAccuracyListeners = new CopyOnWriteArraySet<>();

    public CalvitiaSensors(@NonNull Context context, @NonNull CalvitiaPrivateApi privateApi) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.privateApi = privateApi;
    }

    public List<SensorType> getMissingSensors() {
        List<SensorType> missing = new ArrayList<>();
        for (Map.Entry<SensorType, Integer> entry : ANDROID_TYPES.entrySet()) {
            // A type counts as missing when the device has no default sensor for it; for example,
            // a phone without a barometer gives [BAROMETER].
            if (sensorManager.getDefaultSensor(entry.getValue()) == null) {
                missing.add(entry.getKey());
            }
        }
        return missing;
    }

    public void setMissingSensorsCallback(CoreApi.Sensors.MissingSensorsCallback callback) {
        // The callback is called at once with the current list and is not stored; a null callback
        // is ignored.
        if (callback != null) {
            callback.onMissingSensors(getMissingSensors());
        }
    }

    @Override
    public void startListeningSensors() {
        Logger.d("startListeningSensors: ");
        for (int androidType : ANDROID_TYPES.values()) {
            Sensor sensor = sensorManager.getDefaultSensor(androidType);
            if (sensor != null) {
                // Absent sensors are skipped, so on a device without a gyroscope the other mapped
                // sensors are still registered.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override
    public void stopListeningSensors() {
        Logger.d("stopListeningSensors: ");
        // Unregistering with only the listener removes it from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorType type = toSensorType(event.sensor);
        // Events from a sensor that is not in the table are ignored.
        if (type == null) {
            return;
        }
        // The length of event.values depends on the sensor, for example 3 axes for the
        // accelerometer and 1 value for pressure. The values are copied into boxed Floats for the
        // engine API.
        List<Float> values = new ArrayList<>(event.values.length);
        for (float value : event.values) {
            values.add(value);
        }
        // event.timestamp is passed on in the nanoseconds Android delivers, with no conversion
        // here.
        privateApi.addSensorData(type, event.timestamp, values, event.accuracy);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes from other sensors are dropped, and the raw Android accuracy int is
        // passed on unchanged.
        if (toSensorType(sensor) == SensorType.MAGNETOMETER) {
            magnetometerAccuracyListeners.forEach(each -> each.onMagnetometerAccuracyChange(accuracy));
        }
    }

    private static SensorType toSensorType(Sensor sensor) {
        if (sensor != null) {
            for (Map.Entry<SensorType, Integer> entry : ANDROID_TYPES.entrySet()) {
                // getValue returns an Integer compared with an int, so the comparison unboxes it
                // and compares by value, not by reference.
                if (entry.getValue() == sensor.getType()) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    public boolean addMagnetometerAccuracyListener(CoreApi.Sensors.MagnetometerAccuracyListener listener) {
        return magnetometerAccuracyListeners.add(listener);
    }

    public boolean removeMagnetometerAccuracyListener(CoreApi.Sensors.MagnetometerAccuracyListener listener) {
        return magnetometerAccuracyListeners.remove(listener);
    }

    public void onDestroy() {
        stopListeningSensors();
        magnetometerAccuracyListeners.clear();
    }
}
