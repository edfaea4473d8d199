package com.calvitia.core.engine;

// Stand-in for the positioning engine's Mercator data type (the maker's native library can't be had here).
public class Mercator {
    public double x;
    public double y;

    public Mercator() {
    }

    public Mercator(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
