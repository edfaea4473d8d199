package com.calvitia.core.engine;

// Stand-in for the positioning engine's ZoneChangeConfirmationRequest data type (the maker's native library can't be had here).
public class ZoneChangeConfirmationRequest {
    public int fromBuildingId;
    public int toBuildingId;

    public ZoneChangeConfirmationRequest() {
    }

    public ZoneChangeConfirmationRequest(int fromBuildingId, int toBuildingId) {
        this.fromBuildingId = fromBuildingId;
        this.toBuildingId = toBuildingId;
    }
}
