package com.calvitia.core.engine;

import androidx.annotation.Nullable;

// Stand-in for the positioning engine's LicenceManager (the maker's native library, which can't be had here).
public class LicenceManager {

    // The licence text that initialize retrieved, null when none came back.
    @Nullable
    static volatile String licenceId = null;

    private LicenceManager() {
    }

    /** The id of a valid licence, or null. */
    @Nullable
    public static String getLicenceId() {
        return licenceId;
    }
}
