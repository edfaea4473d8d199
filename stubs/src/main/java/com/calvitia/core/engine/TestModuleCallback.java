package com.calvitia.core.engine;

// Stand-in for the positioning engine's TestModuleCallback callback (the maker's native library can't be had here).
public interface TestModuleCallback {
}
