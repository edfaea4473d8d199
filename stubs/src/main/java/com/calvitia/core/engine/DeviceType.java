package com.calvitia.core.engine;

// Stand-in for the positioning engine's DeviceType enum (the maker's native library can't be had here).
public enum DeviceType {
    TYPE_ANDROID
}
