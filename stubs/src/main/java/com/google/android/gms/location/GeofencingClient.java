/*
 * Stand-in for Google Play services geofencing (com.google.android.gms:play-services-location), a
 * host that Robolectric does not have: only the members that 009_geofence calls. Fences are kept in
 * this process; a transition is delivered as the broadcast that Play services would send.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered fences with the PendingIntent that their transitions go to.
 */
public class GeofencingClient {

    private final Context context;
    private final Map<String, Geofence> fences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    GeofencingClient(Context context) {
        this.context = context;
    }

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            fences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
        // Always succeeds in this stub; Play services fails the task when, say, location
        // permission is missing or the app passes 100 fences.
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        for (String id : requestIds) {
            fences.remove(id);
            intents.remove(id);
        }
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        for (String id : new ArrayList<>(intents.keySet())) {
            if (intents.get(id).equals(pendingIntent)) {
                fences.remove(id);
                intents.remove(id);
            }
        }
        return Task.forResult(null);
    }

    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(fences.values());
    }

    /**
     * What Play services does when the device crosses a fence that watches this transition: the
     * fence's PendingIntent is sent with the transition and the fence id.
     */
    public void onTransition(String requestId, int transition) throws PendingIntent.CanceledException {
        Geofence.Region fence;
        PendingIntent pendingIntent;
        synchronized (this) {
            fence = (Geofence.Region) fences.get(requestId);
            pendingIntent = intents.get(requestId);
        }
        if (fence == null || (fence.transitionTypes & transition) == 0) {
            return;
        }
        Intent fill = new Intent();
        fill.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fill.putExtra(GeofencingEvent.EXTRA_REQUEST_ID, requestId);
        pendingIntent.send(context, 0, fill);
    }
}
