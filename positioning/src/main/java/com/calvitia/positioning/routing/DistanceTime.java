/*
 * Distance in metres plus the walking time derived from it at a fixed speed. For example, 500 m
 * gives about 357.1 s.
 */
package com.calvitia.positioning.routing;

public class DistanceTime {
    public static final double WALK_SPEED_METERS_PER_SECOND = 1.4;

    private final double distanceMeters;

    public DistanceTime(double distanceMeters) {
        this.distanceMeters = distanceMeters;
    }

    public double getDistanceMeters() {
        return distanceMeters;
    }

    /** Walking time at 1.4 m/s. */
    public double getTimeSeconds() {
        // There is no check on the input, so a distance of 0 gives 0 s.
        return distanceMeters / WALK_SPEED_METERS_PER_SECOND;
    }
}
