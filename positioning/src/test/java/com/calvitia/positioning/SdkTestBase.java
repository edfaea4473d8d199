/*
 * Base for the Robolectric SDK tests. Before each test it grants fine and coarse location
 * permission, starts a ServerStandIn on the /server test resources, points
 * CalvitiaPrivateApi.developerServer at it and builds a fresh CoreApi with its private API. After
 * each test it destroys CoreApi, stops the server and resets CoreEngine. Helpers let subclasses
 * initialize, start location services, feed GPS fixes and wait on background work without
 * repeating this setup.
 */
package com.calvitia.positioning;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calvitia.core.engine.CoreEngine;
import com.calvitia.stubs.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Plays the app: location permission, the server stand-in on the shipped data folder, CoreApi. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * JUnit 4 creates a new instance for each test, so each test gets its own server.
     */
    protected final ServerStandIn server = new ServerStandIn();
    protected Application app;
    protected CoreApi coreApi;
    protected CalvitiaPrivateApi api;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server.start(new File(getClass().getResource("/server").toURI()));
        CalvitiaPrivateApi.developerServer = server.getBaseUrl();
        coreApi = new CoreApi(app);
        api = coreApi.getPrivateApi();
    }

    @After
    public void stopSdk() {
        coreApi.onDestroy();
        server.stop();
        // CoreEngine is reset through a static call; without this, engine state from one test
        // would carry into the next.
        CoreEngine.reset();
    }

    /** Initializes and waits for the engine's success. */
    protected void initialize(CoreParams params) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Status updates and failures are ignored; a failure leaves the latch at 1, so the await
        // below returns false after 5 s and the assert fails.
        coreApi.initialize(params, new CoreApi.CoreInitCallback() {
            public void onSuccess() {
                done.countDown();
            }

            public void onFailure(SdkError error) {
            }

            public void onStatusUpdate(SdkStatusUpdate update) {
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Also lets work queued during initialization finish before the test goes on.
        drainExecutor();
    }

    protected void startLocationServices() {
        // Both outcomes are ignored; tests check the effects of starting directly.
        api.startLocationServices(app, new CoreApi.LocationServicesCallback() {
            public void onSuccess() {
            }

            public void onFailure(SdkError error) {
            }
        });
    }

    /** Waits until every task queued on the SDK's executor has run. */
    protected void drainExecutor() {
        try {
            // Waits up to 5 s for an empty task; any failure or timeout becomes an AssertionError,
            // so callers need not handle checked exceptions.
            api.getExecutorService().submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A GPS fix from Android's LocationManager, 4 s after the last one (the SDK asks for 3 s). */
    protected void simulateGpsFix(double latitude, double longitude, float accuracy) {
        SystemClock.sleep(4000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Sets both wall-clock time and elapsed-realtime nanos, so the fix carries the current
        // time on both clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }

    protected static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 5 s of wall-clock time and fails with "timed out" once the
        // deadline passes with the condition still false.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
        }
    }
}
