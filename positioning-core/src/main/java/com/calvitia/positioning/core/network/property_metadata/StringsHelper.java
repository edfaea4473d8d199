package com.calvitia.positioning.core.network.property_metadata;

import com.google.gson.Gson;

public class StringsHelper {

    private static final Gson GSON = new Gson();

    /** The object as JSON text, for logs. */
    public static String asString(Object object) {
        return GSON.toJson(object);
    }
}
