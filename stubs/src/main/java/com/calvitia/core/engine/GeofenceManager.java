package com.calvitia.core.engine;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the positioning engine's GeofenceManager (the maker's native library, which can't be had here).
// Keeps geofences per property; a position entering one is told to the geofence and marketing callbacks.
public class GeofenceManager {

    private static final Map<Integer, List<GeofenceTrigger>> FENCES = new ConcurrentHashMap<>();
    // The fences the last position was inside.
    private static final Set<GeofenceTrigger> INSIDE = ConcurrentHashMap.newKeySet();
    private static volatile boolean enabled = true;

    private GeofenceManager() {
    }

    static void clear() {
        FENCES.clear();
        INSIDE.clear();
        enabled = true;
    }

    public static boolean addGeofence(int propertyId, GeofenceTrigger fence) {
        return FENCES.computeIfAbsent(propertyId, id -> new CopyOnWriteArrayList<>()).add(fence);
    }

    public static boolean addGeofences(int propertyId, List<GeofenceTrigger> fences) {
        FENCES.computeIfAbsent(propertyId, id -> new CopyOnWriteArrayList<>()).addAll(fences);
        return true;
    }

    /** False when the property has no fence with that id. */
    public static boolean removeGeofence(int propertyId, String fenceId) {
        List<GeofenceTrigger> fences = FENCES.get(propertyId);
        return fences != null && fences.removeIf(fence -> Objects.equals(fence.id, fenceId));
    }

    public static boolean removeAllGeofences(int propertyId) {
        FENCES.remove(propertyId);
        return true;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    static void onPosition(Position position) {
        if (!enabled) {
            return;
        }
        GeofenceCallback geofenceCallback = CoreEngine.callback(GeofenceCallback.class);
        MarketingEventCallback marketingEventCallback = CoreEngine.callback(MarketingEventCallback.class);
        for (Map.Entry<Integer, List<GeofenceTrigger>> entry : FENCES.entrySet()) {
            for (GeofenceTrigger fence : entry.getValue()) {
                if (Math.hypot(position.x - fence.center.x, position.y - fence.center.y) > fence.radiusMeters) {
                    INSIDE.remove(fence);
                } else if (INSIDE.add(fence)) {
                    if (geofenceCallback != null) {
                        geofenceCallback.onGeofenceTriggered(entry.getKey(), fence);
                    }
                    if (marketingEventCallback != null) {
                        marketingEventCallback.onMarketingEvent(entry.getKey(), fence.id);
                    }
                }
            }
        }
    }
}
