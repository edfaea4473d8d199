/*
 * Passes each engine marketing event to every registered app listener, with the property id and
 * event id unchanged.
 */
package com.calvitia.positioning.coreEngineImpl.modules.geofences;

import com.calvitia.core.engine.MarketingEventCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Passes the engine's marketing events on to the app's listeners.
 */
public class CalvitiaMarketing implements MarketingEventCallback {

    /**
     * The copy-on-write set lets listeners be added or removed during a dispatch without a
     * ConcurrentModificationException. It ignores duplicates, so registering a listener that is
     * already present returns false.
     */
    private final Set<MarketingEventCallback> listeners = new CopyOnWriteArraySet<>();

    public boolean registerMarketingEventListener(MarketingEventCallback listener) {
        return listeners.add(listener);
    }

    public boolean unRegisterMarketingEventListener(MarketingEventCallback listener) {
        return listeners.remove(listener);
    }

    @Override
    public void onMarketingEvent(int propertyId, String eventId) {
        listeners.forEach(each -> each.onMarketingEvent(propertyId, eventId));
    }
}
