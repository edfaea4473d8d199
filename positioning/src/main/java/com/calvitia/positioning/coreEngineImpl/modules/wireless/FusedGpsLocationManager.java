/*
 * Delivers device locations to callers' Listener objects, either as one-shot fixes or as
 * continuous updates. It uses the Play Services fused client when present and the platform
 * LocationManager otherwise. One-shot requests try for a current fix first and fall back to the
 * last known location when that fails or comes back empty. Continuous updates start on the fused
 * client at high accuracy; if that client reports location as unavailable, the same listener is
 * moved to a LocationManager registration. Two concurrent maps record the platform object
 * registered for each listener, so removeUpdates and stopAll can unregister it. All continuous
 * callbacks run on one lazily started HandlerThread, which stopAll quits.
 */
package com.calvitia.positioning.coreEngineImpl.modules.wireless;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.calvitia.positioning.core.utils.Logger;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * This provides a simple interface to the {@link LocationManager} and {@link FusedLocationProviderClient},
 * allowing one to attempt to use Android FusedLocationProviderClient if available, then falling back
 * on LocationManager if fused location isn't available.
 */
public class FusedGpsLocationManager {

    /**
     * Both maps are keyed by the caller's Listener, so keys follow that type's equals and
     * hashCode, and a null listener makes ConcurrentHashMap.get or put throw NullPointerException.
     * requestUpdates adds to the fused map only when neither map holds the listener. The
     * LocationManager fallback first removes both entries, so a listener is held by at most one of
     * the two maps.
     */
    private final ConcurrentHashMap<Listener, LocationListener> locationManagerListeners = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Listener, LocationCallback> fusedLocationCallbacks = new ConcurrentHashMap<>();

    private final LocationManager locationManager;
    private final FusedLocationProviderClient fusedLocationProviderClient;
    private final Context context;

    /**
     * Passed only to LocationManager.requestLocationUpdates; the fused LocationRequest sets no
     * minimum distance.
     */
    private static final float MIN_DISTANCE_IN_METERS = 1;
    /**
     * Works out to 3 * 1000 = 3000 ms and is used as the update interval by both the fused and the
     * LocationManager registrations.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = TimeUnit.SECONDS.toMillis(3);

    /**
     * The fused client is built from the application context, while the permission checks and
     * getSystemService use the context as passed in.
     */
    public FusedGpsLocationManager(Context context) {
        this.context = context;
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(
                                            context.getApplicationContext()
        );
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A one-shot request for the current location.
     * If highAccuracy == true, it'll request high accuracy (GPS). If highAccuracy == false, it'll request
     * balanced power accuracy (network/WiFi location).
     * Throws a SecurityException unless both fine and coarse location permissions are granted.
     */
    @SuppressLint("MissingPermission")
    public void oneShotLocation(@NonNull Listener listener, boolean highAccuracy) {
        boolean hasFine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Both permissions are required, so an app holding only coarse location gets the exception
        // before any request is made.
        if (!hasFine || !hasCoarse) {
            throw new SecurityException("Missing location permissions (Fine or coarse)");
        }

        Logger.d("oneShotLocation: listener=%s, highAccuracy=%s,  ", listener, highAccuracy);
        if (fusedLocationProviderClient != null) {
            // The flag chooses the fused priority here and the provider on the LocationManager
            // branch.
            int priority = highAccuracy
                    ? Priority.PRIORITY_HIGH_ACCURACY
                    : Priority.PRIORITY_BALANCED_POWER_ACCURACY;

            //noinspection MissingPermission
            Task<Location> getCurrentLocationTask =
                    fusedLocationProviderClient.getCurrentLocation(priority, null);

            // Task listeners added without an executor run on the main thread, and a successful
            // Task can still carry a null Location, which is passed straight to the listener.
            getCurrentLocationTask.addOnSuccessListener(listener::onNewLocation);
            // On failure the request degrades to the cached last location instead of reporting the
            // error.
            getCurrentLocationTask.addOnFailureListener(e -> oneShotLastLocation(listener));

        } else if (locationManager != null) {

            // true maps to GPS and false to the network provider; neither choice checks whether
            // the provider is enabled.
            String provider = highAccuracy
                    ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;

            // getCurrentLocation exists on LocationManager only from API 30 (R); older releases
            // use requestSingleUpdate, which has no null result to fall back on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                //noinspection MissingPermission
                locationManager.getCurrentLocation(provider, null, Runnable::run, location -> {
                    // A null result means no fix was obtained in time, so the cached location is
                    // tried instead.
                    if (location == null) {
                        oneShotLastLocation(listener);
                    } else {
                        listener.onNewLocation(location);
                    }
                });
            } else {
                //noinspection MissingPermission
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    public void onLocationChanged(@NonNull Location location) {
                        listener.onNewLocation(location);
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(@NonNull String provider) {
                    }

                    public void onProviderDisabled(@NonNull String provider) {
                    }
                }, null); // null looper: the callback runs on the calling thread's looper
            }

        } else {
            Logger.w("oneShotLastLocation: both fusedLocationProviderClient and locationManager were null");
            // Reports "no location" so the caller is not left waiting for a callback.
            listener.onNewLocation(null);
        }
    }

    // need FINE since the fallback reads the GPS provider's last known location.
    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    @SuppressLint("MissingPermission")
    public void oneShotLastLocation(@NonNull Listener listener) {
        Logger.d("oneShotLastLocation: listener=%s,  ", listener);
        // Fused path: a cached location that may be null, and a failed Task is also turned into a
        // null delivery.
        if (fusedLocationProviderClient != null) {
            Task<Location> locationTask =
                            fusedLocationProviderClient.getLastLocation();

            locationTask.addOnSuccessListener(listener::onNewLocation);
            locationTask.addOnFailureListener(e -> listener.onNewLocation(null));

        } else if (locationManager != null) {
            //noinspection MissingPermission
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Delivered synchronously on the calling thread and may be null if GPS has never
            // produced a fix.
            listener.onNewLocation(location);
        } else {
            Logger.w("oneShotLastLocation: both fusedLocationProviderClient and locationManager were null");
            listener.onNewLocation(null);
        }
    }

    /**
     * The context passed here, not the field, is the one the LocationManager fallback later uses
     * for its permission check.
     */
    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void requestUpdates(Context context, @NonNull Listener listener) {
        Logger.d("requestUpdates: listener=%s,  ", listener);

        // prefer fusedLocationProviderClient (assuming Google Play Services SDK is available)
        LocationListener locationManagerListener = locationManagerListeners.get(listener);
        LocationCallback fusedLocationCallback = fusedLocationCallbacks.get(listener);

        boolean alreadyAdded = locationManagerListener != null || fusedLocationCallback != null;

        // A second request for the same listener is ignored and keeps the first registration,
        // whichever backend it is on now.
        if (alreadyAdded) {
            Logger.d("requestUpdates: alreadyAdded => %s", locationManagerListener != null ? "LocationManager" : "GooglePlay");
            return;
        }

        // The listener itself is the key, so the alreadyAdded check and removeUpdates find it.
        setupWithFusedLocationProviderClientAndContinue(context, listener);
    }


    private static boolean OVERWRITE_WITH_HARDCODED_LAT_LON = false;

    private void overwriteWithTestLocation(Location location) {
        // this overwrites the location with a hard-coded value
        // just for testing the execution of positions without breaking up other tests

        String buildType = "release".toLowerCase();

        if (buildType.contains("release")) {
            OVERWRITE_WITH_HARDCODED_LAT_LON = false;
            Logger.w("overwriteWithTestLocation: buildType is release, not overwriting");
            return;
        }


        if (OVERWRITE_WITH_HARDCODED_LAT_LON) {

            double[] lat = new double[]{43.59395, 43.593951, 43.593952, 43.593953, 43.593954};
            double[] lon = new double[]{-79.642161, -79.642162, -79.642163, -79.642164, -79.642165};

            // The same index is used for both arrays so each latitude stays paired with its
            // longitude; nextInt returns a value from 0 to length - 1.
            int range = new Random().nextInt(lat.length);

            location.setLatitude(lat[range]);
            location.setLongitude(lon[range]);

            Logger.d("overwriteWithTestLocation: location=%s,  ", location);
        }
    }

    /**
     * Checks both maps, so a listener is unregistered whether it is still on the fused client or
     * has fallen back to LocationManager. An unknown listener changes nothing.
     */
    public void removeUpdates(Listener listener) {
        Logger.d("removeUpdates: listener=%s,  ", listener);

        if (fusedLocationProviderClient != null) {
            LocationCallback locationCallback = fusedLocationCallbacks.get(listener);

            if (locationCallback != null) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                // The map entry is removed only after the client is told to stop, so
                // requestUpdates treats the listener as registered until then.
                fusedLocationCallbacks.remove(listener);
                Logger.d("removeUpdates: removed %s from fusedLocationProviderClient ", listener);
            }
        }

        if (locationManager != null) {
            LocationListener locationListener = locationManagerListeners.get(listener);

            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
                locationManagerListeners.remove(listener);
                Logger.d("removeUpdates: removed %s from locationManager ", listener);
            }
        }
    }

    /**
     * Unregisters every stored callback and listener, then empties both maps so later
     * requestUpdates calls register again instead of seeing alreadyAdded.
     */
    public void stopAll() {
        Logger.d("stopAll: ");
        if (fusedLocationProviderClient != null) {
            for (LocationCallback callback : fusedLocationCallbacks.values()) {
                fusedLocationProviderClient.removeLocationUpdates(callback);
            }
            fusedLocationCallbacks.clear();
        }

        if (locationManager != null) {
            for (LocationListener listener : locationManagerListeners.values()) {
                locationManager.removeUpdates(listener);
            }
            locationManagerListeners.clear();
        }

        // quit drops pending messages, so callbacks still queued on the thread are not delivered.
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandlerThread.quit();
        }

        // Clearing the reference makes getHandlerThread build a new thread next time, because a
        // finished thread cannot be started again.
        mHandlerThread = null;
    }

    /**
     * Called from the fused callback when location becomes unavailable, so it runs on the shared
     * handler thread.
     */
    private void setupWithLocationManager(Context context, @NonNull Listener listener) {
            Logger.d("setupWithLocationManager: %s", listener);

        // Check permissions
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only reached when neither fine nor coarse location is granted; the fused
            // registration then stays in place.
            Logger.e("setupWithLocationManager: app does not have location permission");
            return;
        }

        // Remove any previously registered callbacks
        removeUpdates(listener);

        // Get the best available location provider

        String bestProvider = getBestProvider();
        // By this point the old registration is already gone, so the listener is told there is no
        // location and ends up with no registration at all.
        if (bestProvider == null) {
            Logger.e("setupWithLocationManager: No location provider available");
            listener.onNewLocation(null);
            return;
        }

        // This is the object handed to requestLocationUpdates, stored for the listener and the one
        // removeUpdates passes to LocationManager.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                Logger.v("onLocationChanged location=%s", location);
                listener.onNewLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Logger.d("onStatusChanged provider=%s, status=%d, bundle=%s",
                        provider, status, extras);
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                Logger.d("onProviderEnabled provider=%s", provider);
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                Logger.d("onProviderDisabled provider=%s", provider);
            }
        };

        // Shares the thread used by fused updates, so both backends deliver on the same looper.
        HandlerThread handlerThread = getHandlerThread();

        Logger.v("setupWithLocationManager. requestLocationUpdates. bestProvider: %s, ", bestProvider);

        //noinspection MissingPermission -> checked above via ActivityCompat.checkSelfPermission
        locationManager.requestLocationUpdates(bestProvider, UPDATE_INTERVAL_IN_MILLISECONDS, MIN_DISTANCE_IN_METERS, locationListener, handlerThread.getLooper());

        // Save the locationListener against the listener so it can be removed later
        locationManagerListeners.put(listener, locationListener);

}

    /**
     * Preference order is fused (API 31+ only), then GPS, then network, then whatever is listed
     * first. For example, on API 30 with providers [passive, network], it returns network.
     */
    @Nullable
    private String getBestProvider() {


        List<String> providers = locationManager.getAllProviders();
        // An empty list gives null, which setupWithLocationManager reports as no provider.
        if (providers.isEmpty()) {
            return null;
        }

        // On Android 12+ prefer the fused provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (providers.contains(LocationManager.FUSED_PROVIDER)) {
                return LocationManager.FUSED_PROVIDER;
            }
        }

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // get GPS
            return LocationManager.GPS_PROVIDER;
        }

        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // get Network
            return LocationManager.NETWORK_PROVIDER;
        }
        // just get any provider
        return providers.get(0);
    }

    /**
     * The caller must have checked that the fused client is non-null, since it is dereferenced
     * here without a check.
     */
    @RequiresPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    @SuppressLint("MissingPermission")
    private void setupWithFusedLocationProviderClientAndContinue(Context context, @NonNull Listener listener) {
        Logger.d("setupWithFusedLocationProviderClientAndContinue: context=%s, listener=%s,  ", context, listener);

        // Only the priority and interval are set; all other request settings keep the builder's
        // defaults.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();

        // This callback is registered with the client and stored for the listener, so removeUpdates
        // removes the registration itself.
        LocationCallback fusedLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                Logger.vv("onLocationResult: %s", locationResult);
                // A result can batch several fixes; only the newest one reaches the listener.
                Location location = locationResult.getLastLocation();
                listener.onNewLocation(location);
            }

            @Override
            public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                Logger.d("onLocationAvailability: locationAvailability %s",
                        locationAvailability.isLocationAvailable());

                // The fallback runs each time unavailability is reported, and each run replaces
                // the previous LocationManager registration for this listener.
                if (!locationAvailability.isLocationAvailable()) {
                    // Fused location is unavailable: fall back to LocationManager.
                    setupWithLocationManager(context, listener);
                }
            }
        };

        HandlerThread handlerThread = getHandlerThread();

        fusedLocationProviderClient.requestLocationUpdates(locationRequest, fusedLocationCallback, handlerThread.getLooper());

        // Save the locationCallback against the listener so it can be removed later
        fusedLocationCallbacks.put(listener, fusedLocationCallback);
    }

    /**
     * onNewLocation may receive null. Continuous updates arrive on the shared handler thread,
     * while fused one-shot Task results arrive on the main thread.
     */
    public interface Listener {
        void onNewLocation(@Nullable Location location);
    }

    /**
     * Releases all registrations and the handler thread; requestUpdates may still be called
     * afterwards and starts a fresh thread.
     */
    public void onDestroy() {
        stopAll();
    }

    /**
     * Lazily created, shared by every continuous registration, and reset to null by stopAll.
     * Access is not synchronized.
     */
    private HandlerThread mHandlerThread = null;

    @NonNull
    private HandlerThread getHandlerThread() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(FusedGpsLocationManager.class.getSimpleName());
        }

        // start is called only while the thread is not alive, so a thread that is already running
        // is reused as is.
        if (!mHandlerThread.isAlive()) {
            mHandlerThread.start(); // safe to attempt for each caller
        }
        return mHandlerThread;
    }
}
