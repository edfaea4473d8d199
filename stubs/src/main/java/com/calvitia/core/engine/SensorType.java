package com.calvitia.core.engine;

// Stand-in for the positioning engine's SensorType enum (the maker's native library can't be had here).
public enum SensorType {
    ACCELEROMETER, GYROSCOPE, MAGNETOMETER, BAROMETER
}
