/*
 * Point list and total length of a route. RoutingManager sums the distances between consecutive
 * points, so both values describe the same points.
 */
package com.calvitia.positioning.routing;

import com.calvitia.core.engine.MercatorZone;

import java.util.List;

public class RoutePath {
    private final List<MercatorZone> points;
    private final double distanceMeters;

    public RoutePath(List<MercatorZone> points, double distanceMeters) {
        this.points = points;
        this.distanceMeters = distanceMeters;
    }

    public List<MercatorZone> getPoints() {
        return points;
    }

    public double getDistanceMeters() {
        return distanceMeters;
    }
}
