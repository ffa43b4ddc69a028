/*
 * Mutable holder pairing a coordinate with two pieces of address text. Every field is public and
 * can be written directly or through its setter, and each setter only assigns.
 */
package com.tuya.sdk.panel.common.bean;

/**
 * A point with the address found for it.
 */
public class TuyaLatLonAddress {
    /**
     * Left at 0.0 until set, so an unfilled instance reads as the point at zero latitude and
     * longitude.
     */
    public double latitude;
    public double longitude;
    public String address;
    public String subAddress;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSubAddress(String subAddress) {
        this.subAddress = subAddress;
    }
}
