/*
 * Stand-in for Google Play services geofencing (com.google.android.gms:play-services-location), a
 * host that Robolectric does not have: only the members that 009_geofence calls. Fences are kept in
 * this process; a transition is delivered as the broadcast that Play services would send.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
