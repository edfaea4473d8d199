/*
 * Holds no fields; instances are passed to NavigationManager.startNavigationMode.
 */
package com.calvitia.positioning.routing;

public class RoutingOptions {
}
