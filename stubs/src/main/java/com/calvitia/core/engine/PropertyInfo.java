package com.calvitia.core.engine;

// Stand-in for the positioning engine's PropertyInfo data type (the maker's native library can't be had here).
public class PropertyInfo {
    public int propertyId;

    public PropertyInfo() {
    }

    public PropertyInfo(int propertyId) {
        this.propertyId = propertyId;
    }
}
