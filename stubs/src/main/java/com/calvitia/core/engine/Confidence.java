package com.calvitia.core.engine;

// Stand-in for the positioning engine's Confidence enum (the maker's native library can't be had here).
public enum Confidence {
    LOW, MEDIUM, HIGH
}
