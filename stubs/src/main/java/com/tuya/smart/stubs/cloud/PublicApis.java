/*
 * Part of the cloud stand-in (see CloudServer): the public APIs that several parts share (the
 * server's clock, asked for by the BLE devices of 003_tuya and 007_sdk).
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONObject;

public class PublicApis implements CloudServer.Apis {

    @Override
    public void register() {
        CloudServer.register("atop.public.gettime", request -> {
            JSONObject time = new JSONObject();
            time.put("time", System.currentTimeMillis() / 1000);
            return time;
        });
    }
}
