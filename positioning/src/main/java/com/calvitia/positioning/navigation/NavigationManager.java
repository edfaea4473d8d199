/*
 * Holds the state of the route being followed and passes start and stop events to listeners.
 * startNavigationMode builds a NavigationState from the route's first instruction and its path,
 * publishes it, and then tells the per-call callback before the registered listeners.
 * stopNavigationMode clears the state and tells only the registered listeners. getNavState reads
 * the same volatile field, so it returns null before any start and after a stop.
 */
package com.calvitia.positioning.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvitia.core.engine.RoutePathType;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.routing.Route;
import com.calvitia.positioning.routing.RoutingConstraints;
import com.calvitia.positioning.routing.RoutingOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the navigation state of the route being followed and tells the navigation listeners. */
public class NavigationManager {

    @NonNull
    private final MetadataRepository metadataRepository;
    /**
     * Copy-on-write, so a listener can add or remove listeners while being notified, because
     * notification walks a snapshot. A listener added twice is told twice.
     */
    private final List<NavigationCallback> navigationListeners = new CopyOnWriteArrayList<>();
    @Nullable
    private volatile NavigationState navState;

    public NavigationManager(@NonNull MetadataRepository metadataRepository) {
        this.metadataRepository = metadataRepository;
    }

    public void startNavigationMode(Route route, RoutePathType routePathType, RoutingOptions routingOptions, RoutingConstraints routingConstraints, @Nullable NavigationCallback callback) {
        // A route with no instructions gives a null current instruction rather than an error.
        NavigationState state = new NavigationState(route.getInstructions().isEmpty() ? null : route.getInstructions().get(0), route.getPath());
        navState = state;
        Logger.d("startNavigationMode: routePathType=%s", routePathType);
        if (callback != null) {
            callback.onNavigationStarted(state);
        }
        navigationListeners.forEach(listener -> listener.onNavigationStarted(state));
    }

    public void stopNavigationMode() {
        Logger.d("stopNavigationMode: ");
        // Cleared before notifying, so a listener that calls getNavState from onNavigationStopped
        // sees null.
        navState = null;
        navigationListeners.forEach(NavigationCallback::onNavigationStopped);
    }

    public boolean addNavigationListener(NavigationCallback listener) {
        return navigationListeners.add(listener);
    }

    public boolean removeNavigationListener(NavigationCallback listener) {
        return navigationListeners.remove(listener);
    }

    @Nullable
    public NavigationState getNavState() {
        return navState;
    }
}
