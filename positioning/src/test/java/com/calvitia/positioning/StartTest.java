/*
 * Checks CoreApi's life cycle through the private API: a second initialize answers success, and
 * calls made after onDestroy fail with code 9001. It also checks how the server's licence verdict
 * reaches listeners and how foreground and background changes switch GPS listening on and off when
 * off-premise background scanning is restricted. Further tests cover which engine and module facts
 * and listener events are reported. Answers records each callback outcome in order, and
 * engineForeground reads the foreground flag straight from CoreEngine's private static SETTINGS
 * map by reflection.
 */
package com.calvitia.positioning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calvitia.core.engine.CoreEngine;
import com.calvitia.core.engine.GpsReading;
import com.calvitia.core.engine.LicenceStatus;
import com.calvitia.core.engine.SdkMode;
import com.calvitia.core.engine.SensorDataManager;
import com.calvitia.core.engine.SensorType;
import com.calvitia.positioning.coreEngineImpl.modules.wireless.CalvitiaWireless;
import com.calvitia.positioning.interfaces.AppForegroundBackgroundListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class StartTest extends SdkTestBase {

    /** Records each answer: "ok" or the error code. */
    private static class Answers implements CoreApi.CoreInitCallback, CoreApi.LocationServicesCallback {
        /**
         * Copy-on-write because callbacks may add from SDK threads while the test reads the list.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();

        public void onSuccess() {
            got.add("ok");
        }

        public void onFailure(SdkError error) {
            // Stores the boxed int code, so expected lists compare against Integer values such as
            // 9001.
            got.add(error.getCode());
        }

        public void onStatusUpdate(SdkStatusUpdate update) {
        }
    }

    @Test
    public void initializeOnceThenDestroyAnswers9001() throws Exception {
        initialize(null);
        Answers answers = new Answers();
        // A second initialize answers success at once: the list is checked with no waiting in
        // between.
        coreApi.initialize(null, answers);
        assertEquals(List.of("ok"), answers.got);
        coreApi.onDestroy();
        // After onDestroy, both initialize and startLocationServices answer 9001.
        coreApi.initialize(null, answers);
        api.startLocationServices(app, answers);
        assertEquals(List.of("ok", 9001, 9001), answers.got);
        // Destroyed state: empty session id, no map data manager, and licence back to awaiting
        // verification.
        assertEquals("", api.getSessionId());
        assertNull(api.getMapDataManager());
        assertEquals(LicenceStatus.AWAITING_VERIFICATION, api.getLicenceStatus());
    }

    @Test
    public void licenceRefusedByServer() throws Exception {
        // holds the executor so the listener is added before the engine initializes
        CountDownLatch gate = new CountDownLatch(1);
        api.getExecutorService().execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        coreApi.initialize(null, new Answers());
        List<LicenceStatus> told = new CopyOnWriteArrayList<>();
        // Registering succeeds while the engine is still held back.
        assertTrue(api.addLicenceStatusChangeListener(told::add));
        // Releasing the gate lets the queued initialization run, and drainExecutor then waits for
        // it.
        gate.countDown();
        drainExecutor();
        // The listener hears INVALID exactly once.
        assertEquals(List.of(LicenceStatus.INVALID), told);
        assertEquals(LicenceStatus.INVALID, api.getLicenceStatus());
        // The verdict came after at least one POST to /licence.
        assertFalse(server.posts("/licence").isEmpty());
        assertTrue(api.getLicenceStatusCode(LicenceStatus.INVALID).contains("invalid"));
        assertEquals("", api.getLicenceId());
    }

    @Test
    public void foregroundBackgroundWithOffPremiseRestriction() throws Exception {
        initialize(null);
        List<String> told = new CopyOnWriteArrayList<>();
        api.setAppForegroundBackgroundListener(new AppForegroundBackgroundListener() {
            public void onAppForeground() {
                told.add("fg");
            }

            public void onAppBackground() {
                told.add("bg");
            }
        });
        // With this restriction on, going to the background turns GPS and cellular listening off,
        // and returning to the foreground turns it back on.
        api.restrictOffPremiseBackgroundLocationScanning(true);
        startLocationServices();
        // setup() takes the activity through to resumed, which brings the app to the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(true, engineForeground());
        assertTrue(api.getCalvitiaWireless().isGpsCellularListening());
        activity.pause().stop();
        assertEquals(false, engineForeground());
        assertFalse(api.getCalvitiaWireless().isGpsCellularListening());
        activity.restart();
        assertEquals(true, engineForeground());
        assertTrue(api.getCalvitiaWireless().isGpsCellularListening());
        // The listener hears each transition once, in order.
        assertEquals(List.of("fg", "bg", "fg"), told);
    }

    @Test
    public void gpsComesBackInForegroundAfterAnEarlyBackground() throws Exception {
        initialize(null);
        api.restrictOffPremiseBackgroundLocationScanning(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        activity.restart();
        // Location services start only after one background and foreground round trip, yet the
        // next background still stops GPS and the next foreground restarts it.
        startLocationServices();
        activity.pause().stop();
        assertFalse(api.getCalvitiaWireless().isGpsCellularListening());
        activity.restart();
        assertTrue(api.getCalvitiaWireless().isGpsCellularListening());
    }

    /** The foreground state the engine stand-in was last told, or null. */
    private static Object engineForeground() throws Exception {
        // Reflection on a private static field: the field name SETTINGS and the key "foreground"
        // must match CoreEngine, or this throws NoSuchFieldException or returns null.
        Field settings = CoreEngine.class.getDeclaredField("SETTINGS");
        settings.setAccessible(true);
        return ((Map<?, ?>) settings.get(null)).get("foreground");
    }

    @Test
    public void engineAndModuleFacts() throws Exception {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds only a magnetometer, so the missing-sensors callback below reports accelerometer,
        // gyroscope and barometer.
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(magnetometer);
        initialize(null);
        assertEquals(SdkMode.SDK_NAVIGATION, api.getSdkMode());
        assertFalse(api.getSessionId().isEmpty());
        assertFalse(api.isCalibration());
        String userId = api.getUserId(app);
        assertFalse(userId.isEmpty());
        // The user id stays the same across calls.
        assertEquals(userId, api.getUserId(app));
        assertNotNull(api.getMapDataManager());
        assertNotNull(api.getMobileAnalyticsManager());
        api.enableSnapBlueDotToRoute(true);
        assertTrue(api.isSnapBlueDotToRouteEnabled());
        // The filer id comes back as the text of its UTF-8 bytes.
        assertEquals("filer7", api.deserializeCartoCssFilerId("filer7".getBytes(StandardCharsets.UTF_8)));

        List<Object> told = new CopyOnWriteArrayList<>();
        api.setMissingSensorsCallback(told::add);
        assertTrue(api.addWifiThrottleModeListener(told::add));
        assertTrue(api.addMagnetometerAccuracyListener(told::add));
        assertEquals(0, api.getWifiThrottleMode());
        startLocationServices();
        // Fires an accuracy change of 2 on the first registered sensor listener; it reaches the
        // magnetometer accuracy listener.
        shadowOf(sensorManager).getListeners().get(0).onAccuracyChanged(magnetometer, 2);
        // Order in told: the missing-sensors list, then Wi-Fi throttle mode 0, then accuracy 2.
        assertEquals(List.of(List.of(SensorType.ACCELEROMETER, SensorType.GYROSCOPE, SensorType.BAROMETER), 0, 2), told);
    }

    @Test
    public void destroyDetachesEngineAndStopsLocationServices() throws Exception {
        initialize(null);
        startLocationServices();
        CalvitiaWireless wireless = api.getCalvitiaWireless();
        List<Object> told = new CopyOnWriteArrayList<>();
        assertTrue(api.addPositionListener(told::add));
        // Feeds a reading straight into SensorDataManager without going through LocationManager;
        // the position listener has fired once by the time the next line checks.
        SensorDataManager.addGpsReading(new GpsReading(43.6532, -79.3832, 5f, 0));
        assertEquals(1, told.size());
        coreApi.onDestroy();
        // After onDestroy another reading reaches no listener, GPS listening is off and the
        // wireless module is gone.
        SensorDataManager.addGpsReading(new GpsReading(43.6533, -79.3832, 5f, 0));
        assertEquals(1, told.size());
        assertFalse(wireless.isGpsCellularListening());
        assertNull(api.getCalvitiaWireless());
    }

    @Test
    public void destroyStopsLocationServicesAndHidesTheBlueDot() throws Exception {
        initialize(null);
        startLocationServices();
        List<Boolean> told = new CopyOnWriteArrayList<>();
        assertTrue(api.addPositionVisibilityChange(told::add));
        SensorDataManager.addGpsReading(new GpsReading(43.6532, -79.3832, 5f, 0));
        coreApi.onDestroy();
        // Visibility goes true on the first reading and false on destroy.
        assertEquals(List.of(true, false), told);
    }
}
