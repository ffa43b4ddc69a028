/*
 * Stand-in for Google Play services geofencing (com.google.android.gms:play-services-location), a
 * host that Robolectric does not have: only the members that 009_geofence calls. Fences are kept in
 * this process; a transition is delivered as the broadcast that Play services would send.
 */
package com.google.android.gms.location;

/**
 * A circular region with the transitions to watch.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Ignored here, and build() does not require it; Play services' build() throws when no
         * expiration was set.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitionTypes == 0 || radius <= 0) {
                throw new IllegalArgumentException("request id, transition types and a radius are needed");
            }
            return new Region(requestId, latitude, longitude, radius, transitionTypes);
        }
    }

    final class Region implements Geofence {
        public final String requestId;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final int transitionTypes;

        Region(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
