package com.calvitia.core.engine;

// Stand-in for the positioning engine's GeofenceCallback callback (the maker's native library can't be had here).
public interface GeofenceCallback {
    void onGeofenceTriggered(int propertyId, GeofenceTrigger trigger);
}
