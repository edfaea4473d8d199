/*
 * Declares a nested query through which a component reports whether BLE scanning is running.
 */
package com.calvitia.positioning.coreEngineImpl.modules.wireless;

public interface BleListener {

    interface StatusListener {
        boolean isBleListening();
    }
}
