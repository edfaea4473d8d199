/*
 * Turns a start and a destination into a Route with step instructions and delivers it. routePath
 * asks the engine-side NavigationManager, a different class from the navigation package's
 * NavigationManager, for the point list and sums the segment distances. requestRoute adds one
 * "Walk N m" instruction per segment and a final arrival instruction. It then calls the
 * per-request callback and, unless told not to, every registered listener. requestRouteEstimate
 * reuses the same path to produce a DistanceTime.
 */
package com.calvitia.positioning.routing;

import androidx.annotation.NonNull;

import com.calvitia.core.engine.Mercator;
import com.calvitia.core.engine.MercatorZone;
import com.calvitia.core.engine.NavigationManager;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.MathCalc;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Builds routes from the engine's route path and tells the caller and the routing listeners. */
public class RoutingManager {

    @NonNull
    private final MetadataRepository metadataRepository;
    private final List<RoutingRequestCallback> routingRequestListeners = new CopyOnWriteArrayList<>();

    public RoutingManager(@NonNull MetadataRepository metadataRepository) {
        this.metadataRepository = metadataRepository;
    }

    public void requestRoute(RouteRequest routeRequest, RoutingRequestCallback callback) {
        // Defaults to notifying the registered listeners as well as the callback.
        requestRoute(routeRequest, callback, true);
    }

    public void requestRoute(RouteRequest routeRequest, RoutingRequestCallback callback, boolean notifyListeners) {
        RoutePath path = routePath(routeRequest.getStart(), routeRequest.getDestination());
        List<MercatorZone> points = path.getPoints();
        List<RoutePointInstruction> instructions = new ArrayList<>();
        // Adds one instruction per segment, placed at the segment's first point. For example, a
        // segment measuring 12.6 m gives "Walk 13 m", since Math.round rounds to the nearest whole
        // metre.
        for (int i = 0; i < points.size() - 1; i++) {
            instructions.add(new RoutePointInstruction(points.get(i), String.format("Walk %d m", Math.round(distance(points.get(i), points.get(i + 1))))));
        }
        // The path must hold at least one point, because this reads the last one. With a single
        // point the loop adds nothing, and this is the only instruction.
        instructions.add(new RoutePointInstruction(points.get(points.size() - 1), "Arrive at destination"));
        Route route = new Route(path, instructions);
        Logger.d("requestRoute: %d points, %.1f m, notifyListeners=%s", points.size(), path.getDistanceMeters(), notifyListeners);

        // The callback runs first and synchronously, before any listener.
        callback.onRouteReady(route);
        if (notifyListeners) {
            routingRequestListeners.forEach(listener -> listener.onRouteReady(route));
        }
    }

    public boolean addRoutingRequestListener(RoutingRequestCallback listener) {
        return routingRequestListeners.add(listener);
    }

    public boolean removeRoutingRequestListener(RoutingRequestCallback listener) {
        return routingRequestListeners.remove(listener);
    }

    public DistanceTime requestRouteEstimate(CoreApi coreApi, MercatorZone start, MercatorZone destination) {
        // The time follows from DistanceTime's walking speed. No instructions are built.
        return new DistanceTime(routePath(start, destination).getDistanceMeters());
    }

    public void onDestroy() {
        // Only the listeners are dropped; requestRoute still calls its own callback.
        routingRequestListeners.clear();
    }

    private static RoutePath routePath(MercatorZone start, MercatorZone destination) {
        List<MercatorZone> points = NavigationManager.getRoutePath(start, destination);
        double meters = 0;
        // Sum of the distances between consecutive points; zero for a path with zero or one point.
        for (int i = 0; i < points.size() - 1; i++) {
            meters += distance(points.get(i), points.get(i + 1));
        }
        return new RoutePath(points, meters);
    }

    private static double distance(MercatorZone a, MercatorZone b) {
        // Only x and y reach MathCalc.distance, so other zone fields do not affect the result.
        return MathCalc.distance(new Mercator(a.x, a.y), new Mercator(b.x, b.y));
    }
}
