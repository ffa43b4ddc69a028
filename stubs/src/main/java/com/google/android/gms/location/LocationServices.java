/*
 * Stand-in for Google Play services geofencing (com.google.android.gms:play-services-location), a
 * host that Robolectric does not have: only the members that 009_geofence calls. Fences are kept in
 * this process; a transition is delivered as the broadcast that Play services would send.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private static GeofencingClient client;

    /**
     * One client for the process, as the fences live in one place.
     */
    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        // Play services makes a new client per call.
        if (client == null) {
            client = new GeofencingClient(context.getApplicationContext());
        }
        return client;
    }
}
