package com.tuya.sdk.hardware;

import android.text.TextUtils;

import com.tuya.smart.android.mqtt.MqttMessageBean;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * The sub-device that a gateway reported added (MQTT protocol 33) during a type-403 session: the
 * session succeeds when it is the device being paired.
 */
public class SubDevCallback implements ITuyaDataCallback<DeviceBean> {
    public final MultiModeActivatorService service;
    public final MqttMessageBean message;
    public final String subDevId;

    public SubDevCallback(MultiModeActivatorService service, MqttMessageBean message, String subDevId) {
        this.service = service;
        this.message = message;
        this.subDevId = subDevId;
    }

    @Override
    public void onSuccess(DeviceBean deviceBean) {
        // A match is by uuid against the activator bean. Any other sub-device, or a null bean,
        // leaves the session running.
        if (deviceBean != null && service.activatorBean != null
                && TextUtils.equals(deviceBean.uuid, service.activatorBean.uuid)) {
            service.finishSuccess(deviceBean, true);
        }
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        // A lookup error fails the whole session, with the sub-device id as its data.
        service.finishFailure(HardwareErrorCodes.ERR_DEPENDENT_SERVICE, errorMessage, subDevId, true);
    }
}
