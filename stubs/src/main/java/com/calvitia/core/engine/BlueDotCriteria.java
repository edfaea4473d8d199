package com.calvitia.core.engine;

// Stand-in for the positioning engine's BlueDotCriteria data type (the maker's native library can't be had here).
public class BlueDotCriteria {
    public float maxAccuracyMeters;

    public BlueDotCriteria() {
    }

    public BlueDotCriteria(float maxAccuracyMeters) {
        this.maxAccuracyMeters = maxAccuracyMeters;
    }
}
