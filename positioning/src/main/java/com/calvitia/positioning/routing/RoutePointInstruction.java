/*
 * One instruction at a route point. RoutingManager fills in text such as "Walk 13 m" or "Arrive at
 * destination".
 */
package com.calvitia.positioning.routing;

import com.calvitia.core.engine.MercatorZone;

public class RoutePointInstruction {
    private final MercatorZone point;
    private final String text;

    public RoutePointInstruction(MercatorZone point, String text) {
        this.point = point;
        this.text = text;
    }

    public MercatorZone getPoint() {
        return point;
    }

    public String getText() {
        return text;
    }
}
