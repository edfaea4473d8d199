/*
 * Receives a built Route, both as a per-request callback and as a registered routing listener.
 */
package com.calvitia.positioning.routing;

public interface RoutingRequestCallback {
    void onRouteReady(Route route);
}
