/*
 * Drives the SDK from start to finish as an app would, printing each result instead of asserting
 * it. It grants location permission, points CalvitiaPrivateApi at a local ServerStandIn,
 * initializes CoreApi, starts location services and feeds two GPS fixes, then downloads the
 * property list and property 1's data and asks for a walking estimate and the licence status. The
 * downloads come after the fixes because property data is refused until there is a position near
 * the property. onDestroy and server.stop close it, in the same order SdkTestBase uses after each
 * test.
 */
package com.calvitia.positioning;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calvitia.core.engine.MercatorZone;
import com.calvitia.core.engine.Position;
import com.calvitia.positioning.routing.DistanceTime;
import com.calvitia.stubs.server.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example, run outside the test suite: plays an app that uses the SDK on a device that
 * Robolectric stands in for, against the server stand-in on the data folder src/test/resources/server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ServerStandIn server = new ServerStandIn();
        server.start(new File(getClass().getResource("/server").toURI()));
        // A static field, set before CoreApi is created below.
        CalvitiaPrivateApi.developerServer = server.getBaseUrl();

        CoreApi coreApi = new CoreApi(app);
        CountDownLatch initialized = new CountDownLatch(1);
        coreApi.initialize(null, new CoreApi.CoreInitCallback() {
            public void onSuccess() {
                initialized.countDown();
            }

            public void onFailure(SdkError error) {
                System.out.println("initialize failed: " + error);
            }

            public void onStatusUpdate(SdkStatusUpdate update) {
                System.out.println("status " + update.getCode() + ": " + update.getMessage());
            }
        });
        // The result of await is ignored: if initialization fails or takes over 10 seconds, the
        // example carries on regardless.
        initialized.await(10, TimeUnit.SECONDS);
        CalvitiaPrivateApi api = coreApi.getPrivateApi();
        System.out.println("initialized, session " + api.getSessionId());

        api.startLocationServices(app, new CoreApi.LocationServicesCallback() {
            public void onSuccess() {
                System.out.println("location services started");
            }

            public void onFailure(SdkError error) {
                System.out.println("location services failed: " + error);
            }
        });
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        double[][] fixes = {{43.6532, -79.3832}, {43.6535, -79.3830}};
        for (double[] fix : fixes) {
            // The position before this fix; the loop below waits until getLastKnownPosition
            // returns a different object.
            Position before = coreApi.locations().getLastKnownPosition();
            // Waits 4 s on SystemClock so that each fix comes well after the previous one.
            SystemClock.sleep(4000);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setAccuracy(4f);
            // Stamps the fix with the current elapsed-realtime clock so it reads as fresh.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            Position position = before;
            // Polls up to 500 times, 10 ms apart (about 5 s), comparing by reference until a new
            // Position object appears.
            for (int i = 0; i < 500 && position == before; i++) {
                Thread.sleep(10);
                position = coreApi.locations().getLastKnownPosition();
            }
            System.out.printf("GPS fix %.4f, %.4f -> position x=%.1f y=%.1f%n", fix[0], fix[1], position.x, position.y);
        }

        System.out.println("property list downloaded: " + api.getNetworkCallback().downloadPropertyList());
        System.out.println("property 1 data downloaded: " + api.getNetworkCallback().downloadPropertyData(1));

        // Destination as Mercator x and y, the same kind of values printed for the positions
        // above.
        MercatorZone destination = new MercatorZone();
        destination.x = -8836800;
        destination.y = 5412100;
        DistanceTime estimate = api.getDistanceTimeEstimate(destination, null);
        System.out.printf("to the Coffee Bar: %.1f m, %.0f s walking%n", estimate.getDistanceMeters(), estimate.getTimeSeconds());
        // Prints the status and the text that getLicenceStatusCode gives for it.
        System.out.println("licence status: " + api.getLicenceStatus() + " (" + api.getLicenceStatusCode(api.getLicenceStatus()) + ")");

        coreApi.onDestroy();
        server.stop();
    }
}
