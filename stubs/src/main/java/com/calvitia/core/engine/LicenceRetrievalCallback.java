package com.calvitia.core.engine;

// Stand-in for the positioning engine's LicenceRetrievalCallback callback (the maker's native library can't be had here).
public interface LicenceRetrievalCallback {
    /** The licence text, or null when none could be had. */
    String retrieveLicence();
}
