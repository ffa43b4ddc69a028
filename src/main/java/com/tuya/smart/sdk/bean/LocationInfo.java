/*
 * Serializable holder of a geofence's id, center coordinates and radius, with plain getters and
 * setters.
 */
package com.tuya.smart.sdk.bean;

import java.io.Serializable;

/**
 * Where a geofence is: its id, center and radius in meters.
 */
public class LocationInfo implements Serializable {

    public String geoFenceId;
    /**
     * Coordinates are doubles and the radius is a float. No setter checks a range, so any value is
     * stored as given.
     */
    public double lat;
    public double lng;
    public float geoFenceRadius;

    public String getGeoFenceId() {
        return geoFenceId;
    }

    public void setGeoFenceId(String geoFenceId) {
        this.geoFenceId = geoFenceId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public float getGeoFenceRadius() {
        return geoFenceRadius;
    }

    public void setGeoFenceRadius(float geoFenceRadius) {
        this.geoFenceRadius = geoFenceRadius;
    }
}
