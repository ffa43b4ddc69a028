/*
 * Turns one Play services geofencing broadcast into one handler call for each triggering fence.
 */
package com.tuya.sdk.geofence.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.tuya.sdk.geofence.GeoFenceTransitionHandler;

/**
 * Receives the geofence transitions that Play services broadcasts and hands each fence to
 * GeoFenceTransitionHandler.
 */
public class GeoFenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event, or one that carries an error, is dropped without any call to the handler.
        if (event == null || event.hasError()) {
            return;
        }
        // The transition type belongs to the event, so every fence of that event is passed with
        // the same value.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            GeoFenceTransitionHandler.getInstance().onGeofenceTransition(event.getGeofenceTransition(), geofence);
        }
    }
}
