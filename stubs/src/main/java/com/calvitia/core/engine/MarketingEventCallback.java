package com.calvitia.core.engine;

// Stand-in for the positioning engine's MarketingEventCallback callback (the maker's native library can't be had here).
public interface MarketingEventCallback {
    void onMarketingEvent(int propertyId, String eventId);
}
