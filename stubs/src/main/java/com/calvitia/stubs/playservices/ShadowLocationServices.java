/*
 * Stands in for the Google Play services app behind the fused location client (not on these
 * machines): a Robolectric shadow of LocationServices whose FusedLocationProviderClient hands on to
 * Android's LocationManager (driven in tests by ShadowLocationManager). Only the calls the SDK makes
 * are answered; the others throw UnsupportedOperationException.
 */
package com.calvitia.stubs.playservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        Client client = new Client((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, client);
    }

    private static class Client implements InvocationHandler {
        private final LocationManager locationManager;
        private final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

        Client(LocationManager locationManager) {
            this.locationManager = locationManager;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            if (is(method, "getLastLocation")) {
                return Tasks.forResult(getLastLocation());
            }
            // The CancellationToken in args[1] is ignored, so cancelling it never cancels the
            // returned Task, unlike the real client, which honours cancellation.
            if (is(method, "getCurrentLocation", int.class, CancellationToken.class)) {
                return getCurrentLocation((int) args[0]);
            }
            if (is(method, "requestLocationUpdates", LocationRequest.class, LocationCallback.class, Looper.class)) {
                requestLocationUpdates((LocationRequest) args[0], (LocationCallback) args[1], (Looper) args[2]);
                return Tasks.forResult(null);
            }
            if (is(method, "removeLocationUpdates", LocationCallback.class)) {
                LocationListener listener = listeners.remove((LocationCallback) args[0]);
                if (listener != null) {
                    locationManager.removeUpdates(listener);
                }
                return Tasks.forResult(null);
            }
            throw new UnsupportedOperationException(method.toString());
        }

        private static boolean is(Method method, String name, Class<?>... types) {
            return method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), types);
        }

        /** The enabled provider that serves the priority best, or null when every provider is off. */
        @Nullable
        private String provider(int priority) {
            List<String> enabled = locationManager.getProviders(true);
            enabled.remove(LocationManager.PASSIVE_PROVIDER);
            if (enabled.contains(preferred(priority))) {
                return preferred(priority);
            }
            return enabled.isEmpty() ? null : enabled.get(0);
        }

        /**
         * Only PRIORITY_HIGH_ACCURACY prefers GPS; every other priority, PRIORITY_PASSIVE
         * included, prefers the network provider, and provider() drops the passive provider, so a
         * passive request here actively asks a provider for fixes, which the fused client does not
         * do for passive priority.
         */
        private static String preferred(int priority) {
            return priority == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        }

        @SuppressWarnings("MissingPermission")
        @Nullable
        private Location getLastLocation() {
            Location last = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                    last = location;
                }
            }
            return last;
        }

        @SuppressWarnings("MissingPermission")
        private Object getCurrentLocation(int priority) {
            String provider = provider(priority);
            if (provider == null) {
                return Tasks.forResult(null);
            }
            TaskCompletionSource<Location> source = new TaskCompletionSource<>();
            locationManager.getCurrentLocation(provider, null, Runnable::run, source::setResult);
            return source.getTask();
        }

        @SuppressWarnings("MissingPermission")
        private void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // Only the priority, interval and minimum update distance reach LocationManager; other
            // LocationRequest settings, such as the minimum update interval or a maximum update
            // delay for batching, have no effect here, unlike in the real client.
            String provider = provider(request.getPriority());
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }

                @Override
                public void onProviderDisabled(@NonNull String disabled) {
                    if (provider(request.getPriority()) == null) {
                        callback.onLocationAvailability(unavailable());
                    }
                }
            };
            listeners.put(callback, listener);
            // With every provider off this registers on the disabled preferred one: LocationManager answers
            // onProviderDisabled at once (unavailable), and locations come once it is back on.
            locationManager.requestLocationUpdates(provider != null ? provider : preferred(request.getPriority()),
                    request.getIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, looper);
        }

        /** LocationAvailability has no public constructor: take its published instance that says "unavailable". */
        private static LocationAvailability unavailable() {
            try {
                for (Field field : LocationAvailability.class.getFields()) {
                    if (field.getType() == LocationAvailability.class) {
                        LocationAvailability availability = (LocationAvailability) field.get(null);
                        if (!availability.isLocationAvailable()) {
                            return availability;
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("no unavailable LocationAvailability");
        }
    }
}
