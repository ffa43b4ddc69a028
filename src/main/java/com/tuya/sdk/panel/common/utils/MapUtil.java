/*
 * Computes the great-circle distance between two LatLngBean points on a sphere with the haversine
 * formula.
 */
package com.tuya.sdk.panel.common.utils;

import com.tuya.sdk.panel.common.bean.LatLngBean;

public class MapUtil {
    /**
     * The result comes out in the same unit as this radius.
     */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Great-circle distance in metres between two points.
     */
    public static float calculateLineDistance(LatLngBean from, LatLngBean to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The central angle times the radius. Two points on one meridian 1 degree apart give about
        // 0.017453 rad × 6371008.8 ≈ 111195.
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
