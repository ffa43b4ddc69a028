/*
 * Reports that a geofence operation succeeded, or the exception it failed with.
 */
package com.tuya.smart.sdk.api;

public interface OnTuyaGeoFenceStatusListener {

    void onSuccess();

    void onFail(Exception e);
}
