package com.calvitia.core.engine;

// Stand-in for the positioning engine's WirelessCallback callback (the maker's native library can't be had here).
public interface WirelessCallback {
    void startListeningGpsCellular();

    void stopListeningGpsCellular();

    void startListeningBle();

    void stopListeningBle();
}
