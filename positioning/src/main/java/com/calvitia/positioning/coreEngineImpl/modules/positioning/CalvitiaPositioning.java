/*
 * Receives the engine's position, animation, visibility, nearby-property and heading callbacks.
 * Except for animation positions, it caches the latest value of each kind in a volatile field.
 * Every kind, animation included, goes to its own copy-on-write listener set. Getters return the
 * cached values; the nullable ones stay null until the engine first reports. After
 * enablePostUserPosition(true), each non-null position is also serialised with Gson and posted to
 * /positions on a new background thread. The add and remove methods return the set's result, so
 * adding a listener that is already registered returns false.
 */
package com.calvitia.positioning.coreEngineImpl.modules.positioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.calvitia.core.engine.BearingCallback;
import com.calvitia.core.engine.Confidence;
import com.calvitia.core.engine.NearbyLocationChangeCallback;
import com.calvitia.core.engine.Position;
import com.calvitia.core.engine.PositioningCallback;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives the engine's positions, headings and nearby properties, keeps the latest of each and
 * tells the app's listeners.
 */
public class CalvitiaPositioning implements PositioningCallback, BearingCallback, NearbyLocationChangeCallback {

    private final Context context;
    private final WebApiClient webApiClient;

    /**
     * Copy-on-write sets let listeners be added or removed from another thread during a dispatch,
     * and they ignore duplicate registrations.
     */
    private final Set<CoreApi.Location.PositionChangeListener> positionListeners = new CopyOnWriteArraySet<>();
    private final Set<CoreApi.Location.PositionAnimationListener> animationListeners = new CopyOnWriteArraySet<>();
    private final Set<CoreApi.Location.PositionVisibilityListener> visibilityListeners = new CopyOnWriteArraySet<>();
    private final Set<CoreApi.Location.NearbyPropertiesChangedListener> nearbyListeners = new CopyOnWriteArraySet<>();
    private final Set<CoreApi.PhoneHeadingChangeListener> phoneHeadingListeners = new CopyOnWriteArraySet<>();
    private final Set<CoreApi.PhoneHeadingAccuracyChangeListener> phoneHeadingAccuracyListeners = new CopyOnWriteArraySet<>();
    private final Set<CoreApi.UserHeadingChangeListener> userHeadingListeners = new CopyOnWriteArraySet<>();
    private final Set<CoreApi.FusedUserHeadingChangeListener> fusedUserHeadingListeners = new CopyOnWriteArraySet<>();

    /**
     * Volatile so a getter on any thread sees the last value written by an engine callback.
     */
    private volatile Position lastPosition;
    private volatile boolean lastPositionVisibility;
    /**
     * Starts empty and never becomes null, because onNearbyPropertiesChanged replaces a null
     * update with a new empty set.
     */
    private volatile HashSet<Integer> nearbyProperties = new HashSet<>();
    private volatile Float lastPhoneHeading;
    private volatile Confidence lastPhoneHeadingAccuracy;
    private volatile Float lastUserHeading;
    private volatile Float lastFusedUserHeading;
    /**
     * Off by default; it is read on every position update, so a change applies from the next
     * update.
     */
    private volatile boolean postUserPosition;

    public CalvitiaPositioning(@NonNull Context context, @NonNull WebApiClient webApiClient) {
        this.context = context;
        this.webApiClient = webApiClient;
    }

    public void enablePostUserPosition(boolean enable) {
        Logger.d("enablePostUserPosition: %s", enable);
        postUserPosition = enable;
    }

    @Override
    public void onPositionUpdate(Position position) {
        // The position is cached before listeners run, so a listener that calls getLastPosition
        // sees this position. Null positions are cached and passed to listeners as well.
        lastPosition = position;
        positionListeners.forEach(each -> each.onPositionChange(position));
        // Null positions are never posted. The JSON is built on the callback thread, so the posted
        // text is this update's position.
        if (postUserPosition && position != null) {
            String json = new Gson().toJson(position);
            // Each update starts its own thread, so no order is enforced between posts; a failed
            // post is only logged and is not retried.
            new Thread(() -> {
                try {
                    webApiClient.post("/positions", json);
                } catch (Exception e) {
                    Logger.e(e, "onPositionUpdate: posting the position failed");
                }
            }, "post_user_position").start();
        }
    }

    @Override
    public void onPositionAnimationUpdate(Position position) {
        // Animation positions go to listeners but are not cached, so no getter returns them.
        animationListeners.forEach(each -> each.onPositionAnimation(position));
    }

    @Override
    public void onPositionVisibilityChange(boolean visible) {
        // Engine reports pass through the same change filter as app calls to
        // setPositionVisibility.
        setPositionVisibility(visible);
    }

    public void setPositionVisibility(boolean visible) {
        // Only a change notifies listeners. The field starts false, so a first report of false
        // notifies nobody, while a first report of true does.
        if (lastPositionVisibility == visible) {
            return;
        }
        lastPositionVisibility = visible;
        visibilityListeners.forEach(each -> each.onPositionVisibilityChange(visible));
    }

    public boolean getLastPositionVisibility() {
        return lastPositionVisibility;
    }

    @Override
    public void onNearbyPropertiesChanged(HashSet<Integer> propertyIds) {
        // A null set from the engine becomes an empty set, so neither getNearbyProperties nor the
        // listeners ever see null.
        nearbyProperties = propertyIds != null ? propertyIds : new HashSet<>();
        nearbyListeners.forEach(each -> each.onNearbyPropertiesChanged(nearbyProperties));
    }

    @Override
    public void onPhoneHeadingChange(float heading) {
        lastPhoneHeading = heading;
        phoneHeadingListeners.forEach(each -> each.onPhoneHeadingChange(heading));
    }

    @Override
    public void onPhoneHeadingAccuracyChange(Confidence accuracy) {
        lastPhoneHeadingAccuracy = accuracy;
        phoneHeadingAccuracyListeners.forEach(each -> each.onPhoneHeadingAccuracyChange(accuracy));
    }

    @Override
    public void onUserHeadingChange(float heading) {
        lastUserHeading = heading;
        userHeadingListeners.forEach(each -> each.onUserHeadingChange(heading));
    }

    @Override
    public void onFusedUserHeadingChange(float heading) {
        lastFusedUserHeading = heading;
        fusedUserHeadingListeners.forEach(each -> each.onFusedUserHeadingChange(heading));
    }

    @Nullable
    public Position getLastPosition() {
        return lastPosition;
    }

    public HashSet<Integer> getNearbyProperties() {
        // Returns a copy, so callers can change the result without affecting the cached set.
        return new HashSet<>(nearbyProperties);
    }

    @Nullable
    public Float getLastKnownPhoneHeading() {
        return lastPhoneHeading;
    }

    @Nullable
    public Confidence getLastKnownPhoneHeadingAccuracy() {
        return lastPhoneHeadingAccuracy;
    }

    @Nullable
    public Float getLastKnownUserHeading() {
        return lastUserHeading;
    }

    @Nullable
    public Float getLastKnownFusedUserHeading() {
        return lastFusedUserHeading;
    }

    /**
     * Returns false when this listener is already registered.
     */
    public boolean addPositionChangeListener(CoreApi.Location.PositionChangeListener listener) {
        return positionListeners.add(listener);
    }

    /**
     * Returns false when this listener was not registered.
     */
    public boolean removePositionChangeListener(CoreApi.Location.PositionChangeListener listener) {
        return positionListeners.remove(listener);
    }

    public boolean addPositionAnimationChange(CoreApi.Location.PositionAnimationListener listener) {
        return animationListeners.add(listener);
    }

    public boolean removePositionAnimationChange(CoreApi.Location.PositionAnimationListener listener) {
        return animationListeners.remove(listener);
    }

    public boolean addPositionVisibilityChange(CoreApi.Location.PositionVisibilityListener listener) {
        return visibilityListeners.add(listener);
    }

    public boolean removePositionVisibilityChange(CoreApi.Location.PositionVisibilityListener listener) {
        return visibilityListeners.remove(listener);
    }

    public boolean addNearbyPropertyChangeListener(CoreApi.Location.NearbyPropertiesChangedListener listener) {
        return nearbyListeners.add(listener);
    }

    public boolean removeNearbyPropertyChangeListener(CoreApi.Location.NearbyPropertiesChangedListener listener) {
        return nearbyListeners.remove(listener);
    }

    public boolean addPhoneHeadingChangeListener(CoreApi.PhoneHeadingChangeListener listener) {
        return phoneHeadingListeners.add(listener);
    }

    public boolean removePhoneHeadingChangeListener(CoreApi.PhoneHeadingChangeListener listener) {
        return phoneHeadingListeners.remove(listener);
    }

    public boolean addPhoneHeadingAccuracyChangeListener(CoreApi.PhoneHeadingAccuracyChangeListener listener) {
        return phoneHeadingAccuracyListeners.add(listener);
    }

    public boolean removePhoneHeadingAccuracyChangeListener(CoreApi.PhoneHeadingAccuracyChangeListener listener) {
        return phoneHeadingAccuracyListeners.remove(listener);
    }

    public boolean addUserHeadingChangeListener(CoreApi.UserHeadingChangeListener listener) {
        return userHeadingListeners.add(listener);
    }

    public boolean removeUserHeadingChangeListener(CoreApi.UserHeadingChangeListener listener) {
        return userHeadingListeners.remove(listener);
    }

    public boolean addFusedUserHeadingChangeListener(CoreApi.FusedUserHeadingChangeListener listener) {
        return fusedUserHeadingListeners.add(listener);
    }

    public boolean removeFusedUserHeadingChangeListener(CoreApi.FusedUserHeadingChangeListener listener) {
        return fusedUserHeadingListeners.remove(listener);
    }
}
