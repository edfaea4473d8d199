/*
 * Immutable pair of Mercator corners bounding one property, as CoreApi.Properties.getInfo builds
 * it from the stored bounds array.
 */
package com.calvitia.positioning.coreObjects;

import com.calvitia.core.engine.Mercator;

/** A property's bounds. */
public class PropertyInfo {

    private final Mercator southWestMostPoint;
    private final Mercator northEastMostPoint;

    /**
     * Keeps both corners as given, with no check of their order or of null.
     */
    public PropertyInfo(Mercator southWestMostPoint, Mercator northEastMostPoint) {
        this.southWestMostPoint = southWestMostPoint;
        this.northEastMostPoint = northEastMostPoint;
    }

    public Mercator getSouthWestMostPoint() {
        return southWestMostPoint;
    }

    public Mercator getNorthEastMostPoint() {
        return northEastMostPoint;
    }
}
