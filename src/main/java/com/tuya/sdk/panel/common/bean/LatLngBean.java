/*
 * Holds an immutable latitude and longitude pair, the form in which MapUtil's distance method
 * takes its two points.
 */
package com.tuya.sdk.panel.common.bean;

/**
 * A point in degrees.
 */
public class LatLngBean {
    public final double latitude;
    public final double longitude;

    public LatLngBean(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
