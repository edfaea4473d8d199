package com.calvitia.core.engine;

// Stand-in for the positioning engine's ZoneChangeConfirmationResponse data type (the maker's native library can't be had here).
public class ZoneChangeConfirmationResponse {
    public ZoneChangeConfirmationRequest request;
    public boolean confirmed;

    public ZoneChangeConfirmationResponse() {
    }

    public ZoneChangeConfirmationResponse(ZoneChangeConfirmationRequest request, boolean confirmed) {
        this.request = request;
        this.confirmed = confirmed;
    }
}
