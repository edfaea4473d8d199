package com.calvitia.core.engine;

// Stand-in for the positioning engine's BleAdHocProp data type (the maker's native library can't be had here).
public class BleAdHocProp {
    public int propertyId;

    public BleAdHocProp() {
    }

    public BleAdHocProp(int propertyId) {
        this.propertyId = propertyId;
    }
}
