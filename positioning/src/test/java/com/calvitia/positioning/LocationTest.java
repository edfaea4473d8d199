/*
 * Drives the SDK's location services under Robolectric. Covers start and stop with queued
 * callbacks and blue-dot visibility, and the delivery of raw inputs to the engine. Also covers GPS
 * fixes turning into positions, headings and nearby properties, accuracy-based blue-dot errors,
 * the GPS update lifecycle, and the fallback to LocationManager. Callbacks and listeners append to
 * the single events list so tests can assert their order. settle idles every live shadow looper
 * and then drains the executor. SensorDataManager.getReceivedInputs records what reached the
 * engine, and fixes counts the GpsReading entries in it.
 */
package com.calvitia.positioning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calvitia.core.engine.*;
import com.calvitia.positioning.coreEngineImpl.modules.wireless.CalvitiaWireless;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationTest extends SdkTestBase {
    /**
     * Callbacks can run on SDK threads while await polls from the test thread, so the list is
     * copy-on-write.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * Records "ok" on success and the SdkError itself on failure.
     */
    private CoreApi.LocationServicesCallback told() {
        return new CoreApi.LocationServicesCallback() {
            public void onSuccess() {
                events.add("ok");
            }

            public void onFailure(SdkError error) {
                events.add(error);
            }
        };
    }

    /** Runs what the SDK's loopers (GPS thread, main) and executor hold. */
    private void settle() {
        // Loopers whose threads have finished are skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        drainExecutor();
    }

    private static long fixes() {
        // Counts the GpsReading inputs the engine has received so far.
        return SensorDataManager.getReceivedInputs().stream().filter(GpsReading.class::isInstance).count();
    }

    /**
     * A start requested while another start is in progress is queued and still succeeds. Start
     * turns on GPS/cellular, BLE and the sensor listener, and stop turns them all off and hides
     * the blue dot.
     */
    @Test
    public void startQueuesCallbacksDrivesModulesAndStopHidesBlueDot() throws Exception {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A magnetic field sensor gives the sensors service something to register with.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        CoreParams params = new CoreParams();
        params.simulatorPath = new CoreParams.SimulatorPath();
        // A one-point simulator path yields a position as soon as the engine starts.
        params.simulatorPath.path = List.of(new MercatorZone());
        initialize(params);
        // The simulated position arrives while the engine starts: a start from there is queued.
        api.addPositionListener(p -> {
            events.add("position");
            // Only the first event, the first position, triggers the nested start.
            if (events.size() == 1) {
                api.startLocationServices(app, told());
            }
        });
        api.addPositionVisibilityChange(visible -> events.add("visible " + visible));
        api.startLocationServices(app, told());
        CalvitiaWireless wireless = api.getCalvitiaWireless();
        assertTrue(wireless.isGpsCellularListening() && wireless.isBleListening());
        assertTrue(shadowOf(sensorManager).hasListener(api.getCalvitiaSensorsService()));

        api.stopLocationServices(told());
        assertFalse(wireless.isGpsCellularListening() || wireless.isBleListening());
        assertFalse(shadowOf(sensorManager).hasListener(api.getCalvitiaSensorsService()));
        // There are three successes: the outer start, the queued start and the stop. Visibility
        // turns true with the first position and false only after stop reports success.
        assertEquals(List.of("position", "visible true", "ok", "ok", "ok", "visible false"), events);
    }

    /**
     * Each input kind must reach the engine once and in call order, while null inputs and anything
     * sent after stop must not.
     */
    @Test
    public void inputReachesEngineInOrderUnlessNullOrStopped() throws Exception {
        initialize(null);
        startLocationServices();
        drainExecutor();
        // Inputs recorded during startup are left out of the comparison.
        int before = SensorDataManager.getReceivedInputs().size();
        List<Float> values = List.of(1f, 2f, 3f);
        GpsReading gps = new GpsReading(10, 10, 5, 1);
        List<WifiData> wifi = List.of(new WifiData("a", -50));
        List<BleData> ble = List.of(new BleData("b", -60, 1));
        List<CellMeasurement> cells = List.of(new CellMeasurement(1, -70));
        GnssAggregate gnss = new GnssAggregate(7);
        List<WifiRttData> rtt = List.of(new WifiRttData("c", 2));
        LatLng latLng = new LatLng(1, 2);
        BleAdHocProp adHoc = new BleAdHocProp(1);
        byte[] serviceData = {1};
        api.setSensorAvailability(SensorType.BAROMETER, true);
        api.addSensorData(SensorType.ACCELEROMETER, 5, values, 3);
        // Null sensor values are dropped, like the null arguments below.
        api.addSensorData(SensorType.GYROSCOPE, 5, null, 3);
        api.addGpsReading(gps);
        api.addGpsReading(null);
        api.addWifiData(wifi);
        api.addWifiData(null);
        api.addBleData(ble);
        api.addBleData(null);
        api.addCellTowerData(cells);
        api.addCellTowerData(null);
        api.addGnssAggregate(gnss);
        api.addGnssAggregate(null);
        api.addWifiRttData(rtt);
        api.addWifiRttData(null);
        api.addGpsCellularData(latLng, 4f);
        api.addGpsCellularData(null, 4f);
        api.onStationaryStateChange(true, 0.5f, 7);
        api.updateThrottleStatus(ThrottleMode.THROTTLED);
        api.onWifiConnectivityUpdate(WifiConnectivityState.CONNECTED);
        api.onBleAdHocDataReady(adHoc, serviceData);
        // Input passes through the executor, so the executor is drained before stopping.
        drainExecutor();
        api.stopLocationServices(null);
        // After stop, these two calls must not be recorded.
        api.addWifiData(wifi);
        api.onStationaryStateChange(false, 0.5f, 8);
        drainExecutor();

        List<Object> inputs = SensorDataManager.getReceivedInputs();
        // Numeric arguments are recorded as doubles: the accelerometer's 5 becomes 5.0 and the
        // stationary 7 becomes 7.0, while 0.5f stays a float.
        assertEquals(List.of(List.of(SensorType.BAROMETER, true), List.of(SensorType.ACCELEROMETER, 5.0, values, 3),
                gps, wifi, ble, cells, gnss, rtt, List.of(latLng, 4f), List.of(true, 0.5f, 7.0), ThrottleMode.THROTTLED,
                WifiConnectivityState.CONNECTED, List.of(adHoc, serviceData)), inputs.subList(before, inputs.size()));
    }

    /**
     * A fix near property 1 becomes a position on it. Magnetometer data and a second fix then give
     * phone and user headings.
     */
    @Test
    public void gpsFixBecomesPositionHeadingsAndNearbyProperty() throws Exception {
        initialize(null);
        // Downloading the property list first lets the fix resolve to property 1.
        assertTrue(api.getNetworkCallback().downloadPropertyList());
        api.addPositionListener(p -> events.add("position " + p.propertyId));
        api.addPositionAnimation(p -> events.add("animation " + p.propertyId));
        api.addPositionVisibilityChange(visible -> events.add("visible " + visible));
        api.addNearbyPropertyChangeListener(ids -> events.add("nearby " + ids));
        api.addPhoneHeadingChangeListener(heading -> events.add("phone " + heading));
        api.addPhoneHeadingAccuracyChangeListener(confidence -> events.add("accuracy " + confidence));
        api.addUserHeadingChangeListener(heading -> events.add("user " + heading));
        api.addFusedUserHeadingChangeListener(heading -> events.add("fused " + heading));
        startLocationServices();
        simulateGpsFix(43.6532, -79.3832, 5f);
        // Waits for the nearby-property event, the last of the events the first fix causes.
        await(() -> events.contains("nearby [1]"));
        // Equal x and y field components give a phone heading of 45.0, reported with HIGH
        // accuracy.
        api.addSensorData(SensorType.MAGNETOMETER, 1, List.of(1f, 1f, 0f), 3);
        simulateGpsFix(43.6542, -79.3832, 5f); // due north of the first
        // Ten events in all: four from the first fix, two from the magnetometer, and four from the
        // second fix.
        await(() -> events.size() == 10);

        // The move north between the fixes gives user and fused headings of 0.0.
        assertEquals(List.of("position 1", "animation 1", "visible true", "nearby [1]", "phone 45.0", "accuracy HIGH",
                "position 1", "animation 1", "user 0.0", "fused 0.0"), events);
        assertEquals(1, api.getLastPosition().propertyId);
    }

    /**
     * A fix given 50f, checked against BlueDotCriteria(10), yields a LOW_ACCURACY blue-dot error,
     * both to the listener and from getValidBlueDotErrorType.
     */
    @Test
    public void poorAccuracyFixGivesLowAccuracyBlueDot() throws Exception {
        CoreParams params = new CoreParams();
        params.blueDotCriteria = new BlueDotCriteria(10);
        initialize(params);
        api.addValidBlueDotStatusListener(events::add);
        startLocationServices();
        simulateGpsFix(43.6532, -79.3832, 50f);
        await(() -> !events.isEmpty());
        assertEquals(List.of(ValidBlueDotErrorType.LOW_ACCURACY), events);
        assertEquals(ValidBlueDotErrorType.LOW_ACCURACY, api.getValidBlueDotErrorType());
    }

    /**
     * Walks the GPS update lifecycle: a one-shot request, removing updates, starting again,
     * stopping all, and a one-shot without location permission.
     */
    @Test
    public void gpsOneShotUpdatesRemoveUpdatesStopAllAndPermission() throws Exception {
        initialize(null);
        startLocationServices();
        api.getLocationOneShot(events::add, true);
        simulateGpsFix(43.6532, -79.3832, 5f);
        // The fix is handled on SDK loopers, so settle runs it before counting.
        settle();
        // The one-shot callback fired once, and one GpsReading reached the engine.
        assertEquals(1, events.size());
        assertEquals(1, fixes());

        CalvitiaWireless wireless = api.getCalvitiaWireless();
        wireless.stopListeningGpsCellular(); // removeUpdates
        simulateGpsFix(43.6533, -79.3832, 5f);
        settle();
        // With updates removed, the fix never reaches the engine.
        assertEquals(1, fixes());
        wireless.startListeningGpsCellular();
        simulateGpsFix(43.6534, -79.3832, 5f);
        settle();
        assertEquals(2, fixes()); // once, though requested a second time
        wireless.onDestroy(); // stopAll
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // onDestroy leaves no location listener registered.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse location denied, the one-shot request throws SecurityException.
        assertThrows(SecurityException.class, () -> api.getLocationOneShot(events::add, true));
    }

    /**
     * The fused provider is listed but unusable when the SDK starts, yet a position must still
     * arrive through LocationManager once a fused fix is simulated.
     */
    @Test
    public void gpsFallsBackToLocationManagerWhenFusedUnavailable() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Listed but off: the fallback prefers it, the fused client cannot use it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        initialize(null);
        startLocationServices();
        // GPS is turned off as well, and settle runs the SDK's reaction before the fused provider
        // comes back.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        Location location = new Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(43.6532);
        location.setLongitude(-79.3832);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Passes once any position has been produced from that fix.
        await(() -> api.getLastPosition() != null);
    }
}
