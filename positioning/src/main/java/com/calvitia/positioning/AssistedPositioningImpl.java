/*
 * Declares only the zone change confirmation listener, a Consumer, so a lambda can serve as one.
 */
package com.calvitia.positioning;

import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;

import java.util.function.Consumer;

public class AssistedPositioningImpl {
    public interface ZoneChangeConfirmationListener extends Consumer<ZoneChangeConfirmation> {
    }
}
