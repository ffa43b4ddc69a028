/*
 * Publishes a data-point string for one area of a home to the cloud through an AreaBusiness
 * instance and relays the outcome to an optional IResultCallback. A zero homeId is rejected
 * locally with error code "40000" before any request is made. onDestroy hands teardown to the same
 * AreaBusiness.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.lighting.sdk.api.IAreaControlManager;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * @description 云控制
 */
public class CloudAreaControlManager implements IAreaControlManager {
    public static final String TAG = "CloudControlManager";

    public final AreaBusiness cloudBusiness;

    public final long areaId;

    public long homeId;

    public CloudAreaControlManager(long homeId, long areaId) {
        this.areaId = areaId;
        this.homeId = homeId;
        this.cloudBusiness = new AreaBusiness();
    }

    @Override
    public void publish(String dps, final IResultCallback cb) {
        // A zero homeId fails here, so no request is sent and the callback, if given, receives
        // "40000".
        if (homeId == 0) {
            L.e(TAG, "project id =0");
            if (cb != null) {
                cb.onError("40000", "project id =0");
            }
            return;
        }
        L.i(TAG, "dsp:" + dps);
        // The listener adapts the Business result to IResultCallback; the Boolean payload and
        // apiName are ignored on both paths.
        cloudBusiness.publishAreaDp(homeId, areaId, dps, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String apiName) {
                // With a null callback the outcome is dropped on both paths.
                if (cb != null) {
                    cb.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String apiName) {
                if (cb != null) {
                    cb.onSuccess();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The AreaBusiness is created per instance in the constructor, so this tears down only
        // this manager's business object.
        cloudBusiness.onDestroy();
    }
}
