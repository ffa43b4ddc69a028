/*
 * Part of the cloud stand-in (see CloudServer): the device and group properties that a panel
 * saves and reads (001_com RNPanelBusiness).
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONObject;

public class PanelPropertyApis implements CloudServer.Apis {
    private static final String PROPERTIES = "device.property";

    @Override
    public void register() {
        CloudServer.register("s.m.dev.property.save", request -> {
            String id = id(request);
            JSONObject properties = request.store.find(PROPERTIES, id);
            if (properties == null) {
                properties = request.store.put(PROPERTIES, id, new JSONObject());
            }
            properties.put(request.postData.getString("code"), request.postData.getString("value"));
            return true;
        });
        CloudServer.register("s.m.dev.property.get", request -> request.store.get(PROPERTIES, id(request)));
    }

    /**
     * Properties are kept per bizType (0 device, 1 group) and id.
     */
    private static String id(CloudRequest request) {
        return request.postData.getIntValue("bizType") + "/" + request.postData.getString("devId");
    }
}
