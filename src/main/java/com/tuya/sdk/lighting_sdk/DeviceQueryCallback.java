/*
 * Finishes a single-device power save for devices that need a fresh query. When the device query
 * succeeds, it reports success to the waiting listener and then writes the saved power into the
 * cached device response bean. When the query fails, it reports failure tagged with the power save
 * API.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DeviceQueryCallback implements ITuyaDataCallback<DeviceBean> {
    public final SinglePowerListener singlePowerListener;

    public DeviceQueryCallback(SinglePowerListener singlePowerListener) {
        this.singlePowerListener = singlePowerListener;
    }

    @Override
    public void onSuccess(DeviceBean deviceBean) {
        if (null != singlePowerListener.listener) {
            // A new empty response with true is sent, because the server response from the save
            // call is not carried into this callback.
            singlePowerListener.listener.onSuccess(new BusinessResponse(), true, "");
        }
        DeviceRespBean deviceRespBean = PowerBusiness.getDevicePlugin(singlePowerListener.business).getSyteNoDeviceInstance().getDevRespBean(deviceBean.devId);
        if (null != deviceRespBean) {
            deviceRespBean.setPower(singlePowerListener.power);
        }
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        if (null != singlePowerListener.listener) {
            // A failed device query is reported as a failure even though the power save request
            // itself already succeeded.
            singlePowerListener.listener.onFailure(PowerBusiness.createErrorResponse(PowerBusiness.POWER_SAVE_API, errorCode, errorMessage), false, "");
        }
    }
}
