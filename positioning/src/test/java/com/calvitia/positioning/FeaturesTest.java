/*
 * Exercises the SDK's feature APIs end to end under Robolectric: search over loaded properties,
 * routing and distance estimates, navigation mode, geofences with marketing events, geometry
 * helpers with and without the engine, and assisted positioning. Each test calls initialize first.
 * Tests that need a live position start location services and use fix, which waits until a new
 * last position is published and drains the executor before returning it. The callback forms of
 * the estimates are checked through onExecutor, which captures the callback's value after
 * draining.
 */
package com.calvitia.positioning;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.calvitia.core.engine.*;
import com.calvitia.positioning.core.utils.calcs.MapCalc;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;
import com.calvitia.positioning.interfaces.SelectNearbyEntityListCallback;
import com.calvitia.positioning.navigation.NavigationCallback;
import com.calvitia.positioning.navigation.NavigationState;
import com.calvitia.positioning.routing.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class FeaturesTest extends SdkTestBase {
    /**
     * A point that lies inside property 1 once the property list is downloaded, as
     * geometryFromEngineAndLocalFallback asserts.
     */
    private static final double LAT = 43.6532, LON = -79.3832;

    /**
     * Entities of property 1 come back sorted by name. The lowercase query "coffee" still matches
     * "Coffee Bar", so matching ignores case for this input.
     */
    @Test
    public void searchListsPropertyEntitiesSorted() throws Exception {
        initialize(null);
        api.loadPropertiesFromCms(asList(new PropertyInfo(1)));
        List<SearchEntity> list = api.getSearchEntityListByPropertyId(1);
        assertEquals(asList("Book Shop", "Coffee Bar", "Information Desk"), names(list));
        assertEquals(asList("Coffee Bar"), names(api.filterAndSortSearchables("coffee", list)));
    }

    @Test
    public void routesAndDistanceTimeEstimates() throws Exception {
        initialize(null);
        // routes collects what the per-request callbacks get; heard collects what the registered
        // routing listener gets.
        List<Route> routes = new ArrayList<>(), heard = new ArrayList<>();
        api.addRoutingRequestListener(heard::add);
        api.requestRoute(new RouteRequest(zone(0, 0), zone(300, 400)), routes::add);
        // Only the first route reaches heard, so this request calls its callback but not the
        // routing listeners.
        api.requestRouteForDistance(new RouteRequest(zone(0, 0), zone(30, 40)), routes::add);
        assertEquals(2, routes.size());
        // Offsets of 300 and 400 give a hypotenuse of 500.
        assertEquals(500, routes.get(0).getPath().getDistanceMeters(), 1e-6);
        assertEquals(asList(routes.get(0)), heard);

        DistanceTime between = api.getDistanceTimeEstimate(zone(0, 0), zone(300, 400), null);
        assertEquals(500, between.getDistanceMeters(), 1e-6);
        // DistanceTime divides by 1.4 m/s, which is about 357.1 s for 500 m.
        assertEquals(500 / 1.4, between.getTimeSeconds(), 1e-6);
        // In the callback form the result is set on the executor, so onExecutor drains the
        // executor before reading it.
        assertEquals(500, onExecutor(c -> api.getDistanceTimeEstimate(zone(0, 0), zone(300, 400), null, c)).getDistanceMeters(), 1e-6);

        // The two-argument form measures from the current position. Location services have not
        // started yet, so there is no position and the result is null.
        assertNull(api.getDistanceTimeEstimate(zone(0, 0), null));
        startLocationServices();
        Position p = fix(LAT, LON);
        // The target is offset 30 and 40 from the fix, so the distance is 50.
        assertEquals(50, api.getDistanceTimeEstimate(zone(p.x + 30, p.y + 40), null).getDistanceMeters(), 1e-6);
        assertEquals(50, onExecutor(c -> api.getDistanceTimeEstimate(zone(p.x + 30, p.y + 40), null, c)).getDistanceMeters(), 1e-6);
        // Two locations, 500 and 50 from the fix, and no entities.
        Waypoint waypoint = new Waypoint(asList(zone(p.x + 300, p.y + 400), zone(p.x + 30, p.y + 40)), Collections.emptyList());
        // The estimate takes the nearer location, 50.
        assertEquals(50, api.getDistanceTimeEstimate(waypoint, null).getDistanceMeters(), 1e-6);
        assertEquals(50, onExecutor(c -> api.getDistanceTimeEstimate(waypoint, null, c)).getDistanceMeters(), 1e-6);
    }

    /**
     * The waypoint's only location is 500 from the fix, but it also lists entity e1 of property 1,
     * building 11. The expected distance is from the fix to a fixed Mercator point instead, so the
     * entity, not the location, decides the estimate.
     */
    @Test
    public void waypointReachesAnEntityListedOnTheProperty() throws Exception {
        initialize(null);
        api.loadPropertiesFromCms(asList(new PropertyInfo(1)));
        startLocationServices();
        Position p = fix(LAT, LON);
        Waypoint waypoint = new Waypoint(asList(zone(p.x + 300, p.y + 400)), asList(new EntityZone(1, 11, "e1")));
        assertEquals(Math.hypot(-8836900 - p.x, 5411950 - p.y), api.getDistanceTimeEstimate(waypoint, null).getDistanceMeters(), 1e-6);
    }

    /**
     * Routes from (0,0) to (300,400) and follows that route. route.get() is read right after
     * requestRoute, so the route must be delivered before that call returns.
     */
    @Test
    public void navigationModeStartsAndStops() throws Exception {
        initialize(null);
        AtomicReference<Route> route = new AtomicReference<>();
        api.requestRoute(new RouteRequest(zone(0, 0), zone(300, 400)), route::set);
        List<Object> started = new ArrayList<>(), listened = new ArrayList<>();
        // listened is a registered listener; started is the per-call callback passed to
        // startNavigationMode.
        api.addNavigationListener(recorder(listened));
        api.startNavigationMode(route.get(), RoutePathType.SHORTEST, new RoutingOptions(), new RoutingConstraints(), recorder(started));
        // assertSame shows the current instruction and path are the route's own first instruction
        // and path object.
        assertSame(route.get().getInstructions().get(0), api.getCurrentInstruction());
        assertSame(route.get().getPath(), api.getCurrentRoutePath());
        api.stopNavigationMode();
        // Both getters read the cleared navigation state.
        assertNull(api.getCurrentInstruction());
        assertNull(api.getCurrentRoutePath());
        assertEquals(1, started.size());
        // The listener got the same state object as the callback, followed by the stop. The
        // callback is never told of the stop.
        assertEquals(asList(started.get(0), "stopped"), listened);
    }

    /**
     * Geofences a and b, centred on the fix point, must fire only while geofencing is enabled, and
     * marketing events arrive only while that listener is registered.
     */
    @Test
    public void geofencesTriggerCallbackAndMarketingEvents() throws Exception {
        initialize(null);
        List<String> fired = new ArrayList<>(), events = new ArrayList<>();
        // Both recorders join the property id and the fence id, so property 1 and fence "a" give
        // "1a".
        MarketingEventCallback marketing = (propertyId, id) -> events.add(propertyId + id);
        assertTrue(api.setGeofenceCallback((propertyId, fence) -> fired.add(propertyId + fence.id)));
        assertTrue(api.registerMarketingEventListener(marketing));
        Mercator here = MapCalc.toMercator(LAT, LON);
        assertTrue(api.addGeofence(1, new GeofenceTrigger("a", here, 50)));
        assertTrue(api.addGeofences(1, asList(new GeofenceTrigger("b", here, 50), new GeofenceTrigger("c", here, 50))));
        // Removing a known id returns true and an unknown id returns false; c is gone before any
        // fix.
        assertTrue(api.removeGeofence(1, "c"));
        assertFalse(api.removeGeofence(1, "x"));
        startLocationServices();
        // With geofencing disabled, a fix inside the fences fires nothing.
        api.setGeofenceEnabled(false);
        fix(LAT, LON);
        assertEquals(List.of(), fired);
        api.setGeofenceEnabled(true);
        fix(LAT, LON);
        // Once re-enabled, the same fix fires a and then b, in the order they were added.
        assertEquals(asList("1a", "1b"), fired);
        assertEquals(asList("1a", "1b"), events);
        assertTrue(api.unRegisterMarketingEventListener(marketing));
        // Moving the fix away and back makes a and b fire again, now without marketing events
        // because that listener was removed.
        fix(LAT + 0.01, LON);
        fix(LAT, LON);
        assertEquals(asList("1a", "1b", "1a", "1b"), fired);
        assertEquals(2, events.size());
        // After all fences of property 1 are removed, the same away-and-back move fires nothing
        // new.
        assertTrue(api.removeAllGeofences(1));
        fix(LAT + 0.01, LON);
        fix(LAT, LON);
        assertEquals(4, fired.size());
    }

    /**
     * Checks the geometry helpers while the engine runs, and again after coreApi.onDestroy, where
     * some answers change.
     */
    @Test
    public void geometryFromEngineAndLocalFallback() throws Exception {
        initialize(null);
        List<Mercator> square = asList(new Mercator(0, 0), new Mercator(10, 0), new Mercator(10, 10), new Mercator(0, 10));
        Mercator here = MapCalc.toMercator(LAT, LON);
        LatLng l1 = new LatLng(0, 0), l2 = new LatLng(0, 0.01);
        // A 3-4-5 triangle.
        assertEquals(5, api.getDistance(new Mercator(0, 0), new Mercator(3, 4)), 1e-9);
        double latLng = api.getDistance(l1, l2);
        // 0.01 degree of longitude on the equator is about 1112 m along the Earth's surface,
        // asserted to within 1 m.
        assertEquals(1112, latLng, 1);
        assertTrue(api.isPointInPolygon(new Mercator(5, 5), square));
        assertFalse(api.isPointInPolygon(new Mercator(15, 5), square));
        // Inside the 10 by 10 square the distance is 0; (5,13) lies 3 above its top edge at y =
        // 10.
        assertEquals(0, api.getDistFromPointToPolygon(new Mercator(5, 5), square), 1e-9);
        assertEquals(3, api.getDistFromPointToPolygon(new Mercator(5, 13), square), 1e-9);
        // Engine time is within one second of the wall clock.
        assertEquals(System.currentTimeMillis(), api.getTimestampMs(), 1000);
        // Before the property list is downloaded, no property and no floor boundary is known.
        assertNull(api.findPropertyAndBuilding(here));
        assertFalse(api.isPointWithinFloorBoundary(here, 110));
        assertTrue(api.getNetworkCallback().downloadPropertyList());
        // Once the list is loaded the fix point falls in property 1, and the origin falls in no
        // property.
        assertEquals(1, api.findPropertyAndBuilding(here).propertyId);
        assertNull(api.findPropertyAndBuilding(new Mercator(0, 0)));
        assertTrue(api.getNetworkCallback().downloadBuildingData(11));
        // Floor 110's boundary becomes known only after the building 11 data is downloaded.
        assertTrue(api.isPointWithinFloorBoundary(here, 110));
        assertFalse(api.isPointWithinFloorBoundary(new Mercator(0, 0), 110));

        // With the engine destroyed, the API answers from local calculations.
        coreApi.onDestroy();
        assertEquals(5, api.getDistance(new Mercator(0, 0), new Mercator(3, 4)), 1e-9);
        // The local latitude-longitude distance may differ from the engine's by up to 2 m.
        assertEquals(latLng, api.getDistance(l1, l2), 2);
        // The local result, 8, equals the distance from (5,13) to the square's centre (5,5), not
        // the 3 to its nearest edge.
        assertEquals(8, api.getDistFromPointToPolygon(new Mercator(5, 13), square), 1e-9);
        // The timestamp becomes 0 once the engine is gone.
        assertEquals(0, api.getTimestampMs(), 0);
    }

    /**
     * Nearby-entity lists are posted to the main looper and delivered only while the lifecycle
     * reports RESUMED. Choosing an entity in another building first asks for a zone change
     * confirmation.
     */
    @Test
    public void assistedPositioningNearbyEntitiesAndZoneChange() throws Exception {
        initialize(null);
        // The test changes this value to open and close delivery; the hand-made Lifecycle ignores
        // observers and only reports the value.
        AtomicReference<Lifecycle.State> state = new AtomicReference<>(Lifecycle.State.STARTED);
        Lifecycle lifecycle = new Lifecycle() {
            public void addObserver(@NonNull LifecycleObserver observer) {
            }

            public void removeObserver(@NonNull LifecycleObserver observer) {
            }

            @NonNull
            public State getCurrentState() {
                return state.get();
            }
        };
        List<SelectNearbyEntityList> lists = new ArrayList<>();
        List<ZoneChangeConfirmation> confirmations = new ArrayList<>();
        api.setSelectNearbyEntityListCallback(new SelectNearbyEntityListCallback(() -> lifecycle) {
            public void selectNearByEntity(SelectNearbyEntityList list) {
                lists.add(list);
            }
        });
        assertTrue(api.addZoneChangeConfirmationListener(confirmations::add));
        MercatorZone location = zone(0, 0);
        // The selected location is in building 11.
        location.buildingId = 11;
        api.setAssistPosSelectedCurrentLocation(AssistPosInputType.USER_SELECTED, location);
        // An entity in the same building needs no confirmation.
        api.setAssistPosSelectedNearbyEntity(new EntityZone(1, 11, "e2"));
        assertEquals("e2", api.getSelectNearbyEntityList(11).entityZones.get(0).entityId);
        assertTrue(confirmations.isEmpty());

        api.setAssistPosSelectedFloor(110);
        // Delivery is posted to the main looper, so the looper is idled before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        // The lifecycle is still STARTED, so nothing is delivered.
        assertTrue(lists.isEmpty());
        state.set(Lifecycle.State.RESUMED);
        api.setAssistPosSelectedFloor(110);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the lifecycle is RESUMED, one list arrives for building 11.
        assertEquals(1, lists.size());
        assertEquals(11, lists.get(0).buildingId);

        // An entity in building 12 differs from the current building, so a confirmation is
        // requested.
        api.setAssistPosSelectedNearbyEntity(new EntityZone(1, 12, "e9"));
        assertEquals(1, confirmations.size());
        // Confirming switches the building, so the next delivered list is for building 12.
        confirmations.get(0).respond(true);
        api.setAssistPosSelectedFloor(110);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, lists.get(1).buildingId);
    }

    /**
     * Only x and y are set; other fields keep their defaults.
     */
    private static MercatorZone zone(double x, double y) {
        MercatorZone zone = new MercatorZone();
        zone.x = x;
        zone.y = y;
        return zone;
    }

    private static List<String> names(List<? extends ISearchable> list) {
        List<String> names = new ArrayList<>();
        list.forEach(each -> names.add(each.getName()));
        return names;
    }

    /** A GPS fix that the engine has handled; its position. */
    private Position fix(double lat, double lon) {
        Position before = api.getLastPosition();
        simulateGpsFix(lat, lon, 5f);
        // Compares by reference, so any newly published Position counts, even at the same
        // coordinates.
        await(() -> api.getLastPosition() != before);
        // Makes sure work queued on the executor after the fix has run before the caller asserts.
        drainExecutor();
        return api.getLastPosition();
    }

    /**
     * Runs a callback-style call, drains the executor, and returns what the callback set, or null
     * if it was never called.
     */
    private DistanceTime onExecutor(Consumer<Consumer<DistanceTime>> call) {
        AtomicReference<DistanceTime> result = new AtomicReference<>();
        call.accept(result::set);
        drainExecutor();
        return result.get();
    }

    /**
     * Records the NavigationState on start and the string "stopped" on stop.
     */
    private static NavigationCallback recorder(List<Object> events) {
        return new NavigationCallback() {
            public void onNavigationStarted(NavigationState state) {
                events.add(state);
            }

            public void onNavigationStopped() {
                events.add("stopped");
            }
        };
    }
}
