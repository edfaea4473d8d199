package com.calvitia.core.engine;

// Stand-in for the positioning engine's RoutePathType enum (the maker's native library can't be had here).
public enum RoutePathType {
    SHORTEST
}
