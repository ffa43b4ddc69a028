/*
 * Stand-in for Google Play services geofencing (com.google.android.gms:play-services-location), a
 * host that Robolectric does not have: only the members that 009_geofence calls. Fences are kept in
 * this process; a transition is delivered as the broadcast that Play services would send.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * The transition that a geofencing broadcast carries.
 */
public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.EXTRA_REQUEST_ID";

    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * Null when the intent is no geofencing broadcast.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        final String requestId = intent == null ? null : intent.getStringExtra(EXTRA_REQUEST_ID);
        if (requestId == null) {
            return null;
        }
        Geofence fence = new Geofence() {
            @Override
            public String getRequestId() {
                return requestId;
            }
        };
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), Collections.singletonList(fence));
    }

    public boolean hasError() {
        // Always false here; in Play services it is true when the broadcast carries an error.
        return false;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
