/*
 * Start and destination zones of a route request. RoutingManager passes both to the engine's route
 * path lookup.
 */
package com.calvitia.positioning.routing;

import com.calvitia.core.engine.MercatorZone;

public class RouteRequest {
    private final MercatorZone start;
    private final MercatorZone destination;

    public RouteRequest(MercatorZone start, MercatorZone destination) {
        this.start = start;
        this.destination = destination;
    }

    public MercatorZone getStart() {
        return start;
    }

    public MercatorZone getDestination() {
        return destination;
    }
}
