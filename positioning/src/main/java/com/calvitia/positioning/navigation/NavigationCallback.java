/*
 * Receives the new navigation state when navigation starts, and a signal when it stops.
 */
package com.calvitia.positioning.navigation;

public interface NavigationCallback {
    void onNavigationStarted(NavigationState navigationState);

    void onNavigationStopped();
}
