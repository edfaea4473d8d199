/*
 * Pairs a route path with its step instructions. The list reference is kept as passed, so later
 * changes by the caller show through.
 */
package com.calvitia.positioning.routing;

import java.util.List;

public class Route {
    private final RoutePath path;
    private final List<RoutePointInstruction> instructions;

    public Route(RoutePath path, List<RoutePointInstruction> instructions) {
        this.path = path;
        this.instructions = instructions;
    }

    public RoutePath getPath() {
        return path;
    }

    public List<RoutePointInstruction> getInstructions() {
        return instructions;
    }
}
