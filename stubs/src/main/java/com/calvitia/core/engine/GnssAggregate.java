package com.calvitia.core.engine;

// Stand-in for the positioning engine's GnssAggregate data type (the maker's native library can't be had here).
public class GnssAggregate {
    public int satellitesInUse;

    public GnssAggregate() {
    }

    public GnssAggregate(int satellitesInUse) {
        this.satellitesInUse = satellitesInUse;
    }
}
