package com.calvitia.core.engine;

// Stand-in for the positioning engine's InertialSensorCallback callback (the maker's native library can't be had here).
public interface InertialSensorCallback {
    void startListeningSensors();

    void stopListeningSensors();
}
