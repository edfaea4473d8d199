/*
 * Records every sensor, wireless and state input in one shared static list, but reacts to only two
 * kinds. addSensorData turns a magnetometer reading into heading callbacks. addGpsReading turns a
 * reading into a Position, which onPosition passes to the callbacks CoreEngine holds and then to
 * GeofenceManager. The other add and update methods only record. The statics visible,
 * lastPosition, phoneHeadingAccuracy and nearbyProperties carry over between calls, so the
 * visibility, heading-accuracy and nearby-property callbacks fire only on a change until clear()
 * resets them.
 */
package com.calvitia.core.engine;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the positioning engine's SensorDataManager (the maker's native library, which can't be had here).
// Every input is kept in arrival order; a GPS reading becomes a position and a magnetometer reading a phone heading.
public class SensorDataManager {

    private static final double EARTH_RADIUS_METERS = 6378137;
    private static final double NEARBY_PROPERTY_METERS = 3000;

    private static final List<Object> RECEIVED_INPUTS = new CopyOnWriteArrayList<>();
    static volatile boolean visible = false;
    @Nullable
    private static Position lastPosition = null;
    @Nullable
    private static volatile Confidence phoneHeadingAccuracy = null;
    private static HashSet<Integer> nearbyProperties = new HashSet<>();

    private SensorDataManager() {
    }

    static synchronized void clear() {
        RECEIVED_INPUTS.clear();
        visible = false;
        lastPosition = null;
        phoneHeadingAccuracy = null;
        nearbyProperties = new HashSet<>();
    }

    /**
     * Every input in arrival order: a single-argument input as itself, any other as the list of its
     * arguments (e.g. [MAGNETOMETER, timestamp, values, accuracy]).
     */
    public static List<Object> getReceivedInputs() {
        return new ArrayList<>(RECEIVED_INPUTS);
    }

    /** A magnetometer reading [x, y, z] gives the phone heading atan2(x, y) in degrees, 0..360. */
    public static void addSensorData(SensorType sensorType, double eventTimestampNs, List<Float> values, int accuracy) {
        RECEIVED_INPUTS.add(Arrays.asList(sensorType, eventTimestampNs, values, accuracy));
        if (sensorType != SensorType.MAGNETOMETER) {
            return;
        }
        // Values [1, 0, z] give atan2(1, 0) = 90 degrees and [0, -1, z] give 180; adding 360 and
        // then taking % 360 turns a negative angle such as -90 into 270.
        float heading = (float) ((Math.toDegrees(Math.atan2(values.get(0), values.get(1))) + 360) % 360);
        // Android's SENSOR_STATUS: 0 unreliable, 1 low, 2 medium, 3 high.
        Confidence confidence = accuracy <= 1 ? Confidence.LOW : accuracy == 2 ? Confidence.MEDIUM : Confidence.HIGH;
        boolean accuracyChanged = confidence != phoneHeadingAccuracy;
        phoneHeadingAccuracy = confidence;
        BearingCallback bearingCallback = CoreEngine.callback(BearingCallback.class);
        if (bearingCallback != null) {
            bearingCallback.onPhoneHeadingChange(heading);
            if (accuracyChanged) {
                bearingCallback.onPhoneHeadingAccuracyChange(confidence);
            }
        }
    }

    /** Becomes a position at the Web Mercator point of the reading, in the property whose bounds hold it. */
    public static void addGpsReading(GpsReading reading) {
        RECEIVED_INPUTS.add(reading);
        Position position = new Position();
        position.x = EARTH_RADIUS_METERS * Math.toRadians(reading.longitude);
        position.y = EARTH_RADIUS_METERS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(reading.latitude) / 2));
        position.accuracy = reading.accuracy;
        Zone zone = CoreEngine.findPropertyAndBuilding(new Mercator(position.x, position.y));
        position.propertyId = zone != null ? zone.propertyId : -1;
        position.buildingId = zone != null ? zone.buildingId : -1;
        position.floorId = -1;
        onPosition(position);
    }

    public static void addGpsCellularData(LatLng latLng, float accuracy) {
        RECEIVED_INPUTS.add(Arrays.asList(latLng, accuracy));
    }

    public static void addGnssAggregate(GnssAggregate gnssAggregate) {
        RECEIVED_INPUTS.add(gnssAggregate);
    }

    public static void addWifiData(List<WifiData> wifiData) {
        RECEIVED_INPUTS.add(wifiData);
    }

    public static void addWifiRttData(List<WifiRttData> wifiRttData) {
        RECEIVED_INPUTS.add(wifiRttData);
    }

    public static void addStationaryStateTransition(boolean stationary, Float confidence, double unixTimeMs) {
        RECEIVED_INPUTS.add(Arrays.asList(stationary, confidence, unixTimeMs));
    }

    public static void addCellTowerData(List<CellMeasurement> cellMeasurements) {
        RECEIVED_INPUTS.add(cellMeasurements);
    }

    public static void updateThrottleStatus(ThrottleMode throttleMode) {
        RECEIVED_INPUTS.add(throttleMode);
    }

    public static void onWifiConnectivityUpdate(WifiConnectivityState wifiConnectivityState) {
        RECEIVED_INPUTS.add(wifiConnectivityState);
    }

    public static void addBleData(List<BleData> bleData) {
        RECEIVED_INPUTS.add(bleData);
    }

    public static void onBleAdHocDataReady(BleAdHocProp bleAdHocProp, byte[] bleServiceData) {
        RECEIVED_INPUTS.add(Arrays.asList(bleAdHocProp, bleServiceData));
    }

    public static void setSensorAvailability(SensorType sensorType, boolean isAvailable) {
        RECEIVED_INPUTS.add(Arrays.asList(sensorType, isAvailable));
    }

    /** Tells a new position to the positioning, blue dot, bearing, nearby-property and geofence callbacks. */
    static synchronized void onPosition(Position position) {
        CoreEngine.currentBuildingId = position.buildingId;
        PositioningCallback positioningCallback = CoreEngine.callback(PositioningCallback.class);
        if (positioningCallback != null) {
            positioningCallback.onPositionUpdate(position);
            positioningCallback.onPositionAnimationUpdate(position);
            if (!visible) {
                positioningCallback.onPositionVisibilityChange(true);
            }
        }
        visible = true;

        BlueDotCriteria criteria = CoreEngine.blueDotCriteria;
        ValidBlueDotErrorType errorType = criteria != null && position.accuracy > criteria.maxAccuracyMeters
                ? ValidBlueDotErrorType.LOW_ACCURACY : ValidBlueDotErrorType.NO_ERROR;
        ValidBlueDotCallback validBlueDotCallback = CoreEngine.callback(ValidBlueDotCallback.class);
        if (errorType != CoreEngine.validBlueDotErrorType) {
            CoreEngine.validBlueDotErrorType = errorType;
            if (validBlueDotCallback != null) {
                validBlueDotCallback.onValidBlueDotStateChange(errorType);
            }
        }

        // User heading: the bearing of the move from the last position (0 = north, clockwise); none without a move.
        Position last = lastPosition;
        lastPosition = position;
        BearingCallback bearingCallback = CoreEngine.callback(BearingCallback.class);
        if (last != null && bearingCallback != null && (last.x != position.x || last.y != position.y)) {
            float heading = (float) ((Math.toDegrees(Math.atan2(position.x - last.x, position.y - last.y)) + 360) % 360);
            bearingCallback.onUserHeadingChange(heading);
            bearingCallback.onFusedUserHeadingChange(heading);
        }

        HashSet<Integer> nearby = new HashSet<>();
        DatabaseCallback databaseCallback = CoreEngine.callback(DatabaseCallback.class);
        if (databaseCallback != null) {
            Mercator point = new Mercator(position.x, position.y);
            for (int propertyId : databaseCallback.getPropertyIds()) {
                Mercator[] bounds = databaseCallback.getPropertyBounds(propertyId);
                if (bounds != null && CoreEngine.distanceToBounds(point, bounds) <= NEARBY_PROPERTY_METERS) {
                    nearby.add(propertyId);
                }
            }
        }
        NearbyLocationChangeCallback nearbyCallback = CoreEngine.callback(NearbyLocationChangeCallback.class);
        if (!nearby.equals(nearbyProperties)) {
            nearbyProperties = nearby;
            if (nearbyCallback != null) {
                nearbyCallback.onNearbyPropertiesChanged(new HashSet<>(nearby));
            }
        }

        GeofenceManager.onPosition(position);
    }
}
