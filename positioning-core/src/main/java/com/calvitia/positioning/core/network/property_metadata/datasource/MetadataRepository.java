package com.calvitia.positioning.core.network.property_metadata.datasource;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvitia.core.engine.MercatorZone;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.SearchEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * The properties' CMS metadata: fetched from the server when it is not saved yet, and read back
 * from MetadataSQLiteHelper.
 */
public class MetadataRepository {

    @NonNull
    private final MetadataSQLiteHelper helper;
    @NonNull
    private final WebApiClient webApiClient;
    private final Gson gson = new Gson();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MetadataRepository");
        t.setDaemon(true);
        return t;
    });

    public MetadataRepository(@NonNull MetadataSQLiteHelper helper, @NonNull WebApiClient webApiClient) {
        this.helper = helper;
        this.webApiClient = webApiClient;
    }

    /**
     * Fetches and saves the metadata of the ids that have none saved, then gives the requested
     * ids that have it saved. An id whose fetch fails is left out.
     */
    public Future<List<Integer>> getSavedPropertyIds(@NonNull List<Integer> ids) {
        return executor.submit(() -> {
            Set<Integer> saved = savedIds(ids);
            for (int propertyId : ids) {
                if (!saved.contains(propertyId)) {
                    fetchAndSave(propertyId);
                }
            }
            Set<Integer> savedNow = savedIds(ids);
            return ids.stream().filter(savedNow::contains).collect(Collectors.toList());
        });
    }

    private Set<Integer> savedIds(List<Integer> ids) {
        Set<Integer> saved = new HashSet<>();
        for (MetadataSQLiteHelper.Result<Cms.PropertyResponse> result : helper.getPropertiesResponses(ids)) {
            saved.add(result.value.info.propertyId);
        }
        return saved;
    }

    /** Saves the buildings before the property, so a saved property has its buildings saved. */
    private void fetchAndSave(int propertyId) {
        try {
            Cms.PropertyResponse property = gson.fromJson(
                    webApiClient.get("/cms/property/" + propertyId), Cms.PropertyResponse.class);
            List<Integer> buildingIds = property.buildingIds == null ? new ArrayList<>() : property.buildingIds;
            List<Cms.BuildingResponse> buildings = new ArrayList<>();
            for (int buildingId : buildingIds) {
                buildings.add(gson.fromJson(webApiClient.get("/cms/property/" + propertyId + "/building/" + buildingId),
                        Cms.BuildingResponse.class));
            }
            helper.save(propertyId, buildingIds, buildings);
            helper.save(List.of(property));
        } catch (Exception e) {
            Logger.w(e, "fetchAndSave: propertyId=%d failed", propertyId);
        }
    }

    /** The saved entities of the property and its buildings, by entity id. */
    public Map<String, SearchEntity> getSearchEntitiesMap(int propertyId) {
        Map<String, SearchEntity> searchEntities = new HashMap<>();
        for (Cms.Entity entity : savedEntities(propertyId, null)) {
            searchEntities.put(entity.id, new SearchEntity(entity.name, entity.metadata));
        }
        return searchEntities;
    }

    /** The saved entity of the building, or null when there is none. */
    @Nullable
    public Entity getEntity(int propertyId, int buildingId, String entityId) {
        for (Cms.Entity entity : savedEntities(propertyId, buildingId)) {
            if (entity.id != null && entity.id.equals(entityId)) {
                MercatorZone location = new MercatorZone();
                location.propertyId = propertyId;
                location.buildingId = buildingId;
                location.floorId = entity.floorId;
                location.x = entity.x;
                location.y = entity.y;
                return new Entity(location);
            }
        }
        return null;
    }

    /**
     * With buildingId null, the entities of the property and all its buildings; otherwise of that
     * building, those listed on the property with that buildingId included.
     */
    private List<Cms.Entity> savedEntities(int propertyId, @Nullable Integer buildingId) {
        List<Cms.Entity> entities = new ArrayList<>();
        for (MetadataSQLiteHelper.Result<Cms.PropertyResponse> result : helper.getPropertiesResponses(List.of(propertyId))) {
            if (result.value.entities != null) {
                for (Cms.Entity entity : result.value.entities) {
                    if (buildingId == null || entity.buildingId == buildingId) {
                        entities.add(entity);
                    }
                }
            }
        }
        for (MetadataSQLiteHelper.Result<Cms.BuildingResponse> result
                : helper.getBuildingResponseByPropertyAndBuildingId(propertyId, buildingId)) {
            if (result.value.entities != null) {
                entities.addAll(result.value.entities);
            }
        }
        return entities;
    }
}
