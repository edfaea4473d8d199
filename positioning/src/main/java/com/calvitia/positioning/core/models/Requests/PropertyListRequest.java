/*
 * Builds the JSON body of the property list request. The constructor captures the user id and
 * package name, the setters add the testing flag and device info, and Gson serialises every field
 * that is not transient.
 */
package com.calvitia.positioning.core.models.Requests;

import android.content.Context;

import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.LibraryInfo;
import com.calvitia.positioning.core.models.beans.DeviceInfo;

/** Body of the property list request, serialised with Gson. */
public class PropertyListRequest {

    /**
     * Gson skips transient fields, so the context and the two API objects never appear in the JSON
     * body.
     */
    private final transient Context context;
    private final transient CoreApi coreApi;
    private final transient CalvitiaPrivateApi privateApi;

    /**
     * The user id is read once in the constructor, so the body carries the value as it was when
     * the request was built.
     */
    private final String userId;
    private final String packageName;
    /**
     * This is an instance field rather than a static constant because Gson leaves static fields
     * out of the JSON.
     */
    private final String sdkVersion = LibraryInfo.VERSION_NAME;
    private boolean testing;
    private DeviceInfo deviceInfo;

    public PropertyListRequest(Context context, CoreApi coreApi, CalvitiaPrivateApi privateApi) {
        this.context = context;
        this.coreApi = coreApi;
        this.privateApi = privateApi;
        userId = privateApi.getUserId(context);
        packageName = context.getPackageName();
    }

    public void setRequestTesting(boolean testing) {
        this.testing = testing;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
