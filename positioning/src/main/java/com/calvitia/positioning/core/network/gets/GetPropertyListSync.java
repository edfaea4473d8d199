/*
 * Posts a PropertyListRequest as JSON to /propertyList and parses the reply into a
 * PropertyList.Response, which also keeps the raw reply text. An exception during serialisation,
 * the network call or parsing is logged and becomes a null return, so callers check for null
 * instead of catching.
 */
package com.calvitia.positioning.core.network.gets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvitia.positioning.core.models.Requests.PropertyListRequest;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;

public class GetPropertyListSync {

    @NonNull
    private final WebApiClient webApiClient;

    public GetPropertyListSync(@NonNull WebApiClient webApiClient) {
        this.webApiClient = webApiClient;
    }

    /** Posts the request; the parsed answer keeps its raw JSON. Null on failure. */
    @Nullable
    public PropertyList.Response fetchPropertyList(PropertyListRequest request) {
        try {
            Gson gson = new Gson();
            String json = webApiClient.post("/propertyList", gson.toJson(request));
            PropertyList.Response response = gson.fromJson(json, PropertyList.Response.class);
            // Gson can return null, for example for an empty body; a null result is returned as
            // is, with no raw text attached.
            if (response != null) {
                response.rawResponseJson = json;
            }
            return response;
        } catch (Exception e) {
            Logger.e(e, "fetchPropertyList: ");
            return null;
        }
    }
}
