/*
 * Sends one device's location to the cloud, using the latitude and longitude the SDK holds at call
 * time. The outcome is only logged, so the caller learns nothing of it.
 */
package com.tuya.sdk.hardware;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;

/**
 * Tells the cloud where a newly paired device is: the phone's position that the app gave the SDK.
 */
public class LocationReporter {
    public static final String TAG = "LocationReporter";
    private final ActivatorApi api = new ActivatorApi();

    public void reportDevice(String devId) {
        // The coordinates are read at each call, so a report made before the app sets a position
        // sends whatever the SDK returns then.
        api.reportLocation(devId, TuyaSdk.getLatitude(), TuyaSdk.getLongitude(), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                L.d(TAG, "report location failed: " + bizResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                L.d(TAG, "report location done");
            }
        });
    }
}
