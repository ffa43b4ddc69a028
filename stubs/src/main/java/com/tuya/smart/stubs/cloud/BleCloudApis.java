/*
 * Part of the cloud stand-in (see CloudServer): the BLE plugin's questions about a scanned device
 * (003_tuya DeviceBleBusiness): whether a home of the cloud holds a device of that uuid.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONObject;

public class BleCloudApis implements CloudServer.Apis {

    @Override
    public void register() {
        CloudServer.register("tuya.m.device.bind.status.get", request -> {
            String uuid = request.postData.getString("uuid");
            for (JSONObject device : request.store.list(HomeDeviceApis.DEVICE)) {
                if (uuid != null && uuid.equals(device.getString("uuid"))) {
                    return true;
                }
            }
            return false;
        });
    }
}
