package com.tuya.sdk.hardware;

import com.tuya.smart.android.ble.api.OnBleConnectListener;

import java.util.Map;

/**
 * The BLE pre-connect of changeZigBeeSubToOldModel: connecting is the whole change, so its result
 * ends the session.
 */
public class PreConnectListener implements OnBleConnectListener {
    public final MultiModeActivatorService service;

    public PreConnectListener(MultiModeActivatorService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(Map<String, Object> map) {
        // Success hands back no device bean. Both outcomes pass true as the last argument.
        service.finishSuccess(null, true);
    }

    @Override
    public void onFailure(int code, String msg, Object data) {
        service.finishFailure(code, msg, data, true);
    }
}
