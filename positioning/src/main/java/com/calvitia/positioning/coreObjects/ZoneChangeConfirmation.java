package com.calvitia.positioning.coreObjects;

import com.calvitia.core.engine.ZoneChangeConfirmationRequest;
import com.calvitia.core.engine.ZoneChangeConfirmationResponse;
import com.calvitia.positioning.CalvitiaPrivateApi;

/** A zone change the engine asks the user to confirm; respond once with the answer. */
public class ZoneChangeConfirmation {
    private final CalvitiaPrivateApi privateApi;
    private final ZoneChangeConfirmationRequest request;

    public ZoneChangeConfirmation(CalvitiaPrivateApi privateApi, ZoneChangeConfirmationRequest request) {
        this.privateApi = privateApi;
        this.request = request;
    }

    public void respond(boolean confirmed) {
        privateApi.setAssistPosZoneChangeConfirmationResponse(new ZoneChangeConfirmationResponse(request, confirmed));
    }
}
