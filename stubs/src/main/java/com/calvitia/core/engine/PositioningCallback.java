package com.calvitia.core.engine;

// Stand-in for the positioning engine's PositioningCallback callback (the maker's native library can't be had here).
public interface PositioningCallback {
    void onPositionUpdate(Position position);

    void onPositionAnimationUpdate(Position position);

    void onPositionVisibilityChange(boolean visible);
}
