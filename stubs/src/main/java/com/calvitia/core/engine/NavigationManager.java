package com.calvitia.core.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Stand-in for the positioning engine's NavigationManager (the maker's native library, which can't be had here).
public class NavigationManager {

    // The entity zones the engine was told of, offered in the nearby-entity lists of their buildings.
    static final List<EntityZone> ENTITY_ZONES = new CopyOnWriteArrayList<>();

    private NavigationManager() {
    }

    /** The straight path from start to destination. */
    public static List<MercatorZone> getRoutePath(MercatorZone start, MercatorZone destination) {
        return new ArrayList<>(Arrays.asList(start, destination));
    }

    /** Keeps the entity; one in another building than the current asks to confirm the zone change. */
    public static void setAssistPosSelectedNearbyEntity(EntityZone entityZone) {
        ENTITY_ZONES.add(entityZone);
        int currentBuildingId = CoreEngine.currentBuildingId;
        ZoneChangeConfirmationCallback callback = CoreEngine.callback(ZoneChangeConfirmationCallback.class);
        if (entityZone.buildingId != currentBuildingId && callback != null) {
            callback.onZoneChangeConfirmationRequest(new ZoneChangeConfirmationRequest(currentBuildingId, entityZone.buildingId));
        }
    }

    /** A confirmed change makes the requested building the current one. */
    public static void setAssistPosZoneChangeConfirmation(ZoneChangeConfirmationResponse response) {
        if (response.confirmed) {
            CoreEngine.currentBuildingId = response.request.toBuildingId;
        }
    }
}
