package com.calvitia.positioning.core.network.gets;

import com.calvitia.core.engine.Mercator;

import java.util.List;
import java.util.Map;

/** The property list the server answers, as Gson reads it. */
public class PropertyList {

    public static class Response {
        public Map<Integer, Property> propertyMap;
        // Not sent by the server: the answer's own text, kept by the fetch.
        public transient String rawResponseJson;
        public BaseMapTiles baseMapTiles;
    }

    public static class Property {
        public int propertyId;
        public String name;
        public Mercator southWest;
        public Mercator northEast;
        public List<Integer> buildingIds;
    }

    public static class BaseMapTiles {
        public String filerId;
    }
}
