/*
 * Immutable pair of the current instruction and the route path. The instruction is null when the
 * route had no instructions.
 */
package com.calvitia.positioning.navigation;

import com.calvitia.positioning.routing.RoutePath;
import com.calvitia.positioning.routing.RoutePointInstruction;

public class NavigationState {
    private final RoutePointInstruction curInstruction;
    private final RoutePath curRoutePath;

    public NavigationState(RoutePointInstruction curInstruction, RoutePath curRoutePath) {
        this.curInstruction = curInstruction;
        this.curRoutePath = curRoutePath;
    }

    public RoutePointInstruction getCurInstruction() {
        return curInstruction;
    }

    public RoutePath getCurRoutePath() {
        return curRoutePath;
    }
}
