/*
 * Field-for-field shapes of the CMS property, building and entity documents, filled by Gson by
 * field name. MetadataRepository uses info.propertyId to tell which ids are saved, and uses an
 * entity's buildingId, floorId, x and y to locate it.
 */
package com.calvitia.positioning.core.network.property_metadata.response;

import java.util.List;

/** The CMS metadata documents, as Gson reads and writes them. */
public class Cms {

    public static class PropertyResponse {
        public Info info;
        public String syncId;
        public List<Integer> buildingIds;
        public List<Entity> entities;
    }

    public static class Info {
        public int propertyId;
    }

    public static class BuildingResponse {
        public int buildingId;
        public String name;
        public List<Entity> entities;
    }

    public static class Entity {
        public String id;
        public String name;
        public List<String> metadata;
        /**
         * Defaults to 0 when the document omits it.
         */
        public int buildingId;
        public int floorId;
        public double x;
        public double y;
    }

    public static class Category {
        public String id;
        public String name;
    }
}
