package com.tuya.sdk.blelib.connect.response;

import com.tuya.sdk.blelib.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
