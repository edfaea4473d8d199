package com.calvitia.positioning.interfaces;

import androidx.lifecycle.LifecycleOwner;

import com.calvitia.core.engine.SelectNearbyEntityList;

/** Told the engine's nearby-entity list only while its lifecycle owner is resumed. */
public abstract class SelectNearbyEntityListCallback {
    public final LifecycleOwner lifecyclerOwner;

    public SelectNearbyEntityListCallback(LifecycleOwner lifecyclerOwner) {
        this.lifecyclerOwner = lifecyclerOwner;
    }

    public abstract void selectNearByEntity(SelectNearbyEntityList selectNearbyEntityList);
}
