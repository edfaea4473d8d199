/*
 * Implements the engine's BLE ad-hoc callback, keeping the context and private API given to the
 * constructor.
 */
package com.calvitia.positioning.coreEngineImpl.modules.bleAdHoc;

import android.content.Context;

import com.calvitia.core.engine.BleAdHocCallback;
import com.calvitia.positioning.CalvitiaPrivateApi;

/**
 * The engine's BLE ad-hoc callback.
 */
public class CalvitiaBleAdHoc implements BleAdHocCallback {

    private final Context context;
    private final CalvitiaPrivateApi privateApi;

    public CalvitiaBleAdHoc(Context context, CalvitiaPrivateApi privateApi) {
        this.context = context;
        this.privateApi = privateApi;
    }
}
