/*
 * Server side of geofencing: it fetches the user's fences so a caller can register them, and sends
 * single enter or exit reports for a fence, using a new GeoFenceBusiness each time. The single
 * instance is created lazily with double-checked locking on the volatile INSTANCE field.
 */
package com.tuya.sdk.geofence;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaGeoFence;
import com.tuya.smart.sdk.api.OnTuyaGeoFencesListener;
import com.tuya.smart.sdk.bean.TuyaGeoFence;

import java.util.ArrayList;

public class TuyaGeoFenceImpl implements ITuyaGeoFence {

    public static final String TAG = TuyaGeoFenceImpl.class.getSimpleName();
    /**
     * volatile makes a fully built instance visible to threads that skip the synchronized block.
     */
    public volatile static TuyaGeoFenceImpl INSTANCE;

    public static ITuyaGeoFence getInstance() {
        if (INSTANCE == null) {
            synchronized (TuyaGeoFenceImpl.class) {
                if(INSTANCE == null) {
                    INSTANCE = new TuyaGeoFenceImpl();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void batchRegisterGeoFenceFromRemote(final OnTuyaGeoFencesListener onFencesListener) {
        GeoFenceBusiness business = new GeoFenceBusiness();
        business.queryFences(new Business.ResultListener<ArrayList<TuyaGeoFence>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<TuyaGeoFence> tuyaGeoFences, String apiName) {
                L.d(TAG, bizResponse.getErrorCode()+" "+bizResponse.getErrorMsg());
                if(onFencesListener!=null) {
                    onFencesListener.onError(bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<TuyaGeoFence> tuyaGeoFences, String apiName) {
                L.d(TAG, bizResponse.getResult());
                if(tuyaGeoFences != null && tuyaGeoFences.size() > 0) {
                    if(onFencesListener != null) {
                        onFencesListener.onSuccess(tuyaGeoFences);
                    }
                }
            }
        });
    }

    @Override
    public void report(final String fenceId, final String action) {
        GeoFenceBusiness business = new GeoFenceBusiness();
        if(!TextUtils.isEmpty(fenceId)) {
            business.reportFence(fenceId, action, new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                    L.d(TAG, fenceId+" "+action+" report onFailure");
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, Boolean aBoolean, String apiName) {
                    L.d(TAG, fenceId+" "+action+" report onSuccess");
                }
            });
        }
    }
}
