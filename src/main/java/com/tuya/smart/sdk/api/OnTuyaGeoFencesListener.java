/*
 * Receives a list of geofences, or an error message as text instead.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.TuyaGeoFence;

import java.util.List;

public interface OnTuyaGeoFencesListener {

    void onSuccess(List<TuyaGeoFence> geoFences);

    void onError(String error);
}
