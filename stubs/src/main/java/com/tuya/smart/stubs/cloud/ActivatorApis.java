/*
 * Part of the cloud stand-in (see CloudServer): pairing (006_sdk ActivatorApi). A pairing token is
 * made for one home and kept in "pairing.token" ({homeId, devices, errorDevices, expired}), put
 * there by whoever runs the stand-in; a device that registers with it through
 * activator.device.active is filed in that home with the cloud's devices (HomeDeviceApis) and
 * listed under the token.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

public class ActivatorApis implements CloudServer.Apis {
    public static final String TOKENS = "pairing.token";
    private static final String ENV = "pairing.env";
    private static final String LOCATIONS = "pairing.location";

    @Override
    public void register() {
        CloudServer.register("tuya.m.device.list.token", request -> {
            JSONObject token = request.store.find(TOKENS, request.postData.getString("token"));
            if (token != null && token.getBooleanValue("expired")) {
                throw new CloudException("EXPIRE", "token expired");
            }
            JSONObject answer = new JSONObject();
            answer.put("successDevices", token == null ? new JSONArray() : token.getOrDefault("devices", new JSONArray()));
            answer.put("errorDevices", token == null ? new JSONArray() : token.getOrDefault("errorDevices", new JSONArray()));
            return answer;
        });
        CloudServer.register("activator.device.active", request -> {
            String devId = request.postData.getString("devId");
            JSONObject known = devId == null || devId.isEmpty() ? null : request.store.find(HomeDeviceApis.DEVICE, devId);
            if (known != null) {
                JSONObject answer = new JSONObject();
                answer.put("devId", devId);
                answer.put("resultCode", "WIFI_ACTIVE");
                return answer;
            }
            JSONObject token = request.store.get(TOKENS, request.postData.getString("token"));
            if (devId == null || devId.isEmpty()) {
                devId = "dev" + request.store.nextId();
            }
            JSONObject device = new JSONObject();
            device.put("devId", devId);
            device.put("homeId", token.get("homeId"));
            device.put("uuid", request.postData.getString("uuid"));
            device.put("localKey", hex(16));
            device.put("secKey", hex(16));
            device.put("timeZone", "+00:00");
            request.store.put(HomeDeviceApis.DEVICE, devId, device);
            addToToken(token, devId);
            return device;
        });
        CloudServer.register("activator.env.get", request -> {
            JSONObject env = request.store.find(ENV, "current");
            if (env == null) {
                env = new JSONObject();
                env.put("secket", hex(16));
                request.store.put(ENV, "current", env);
            }
            return env;
        });
        CloudServer.register("activator.device.location.report", request -> {
            request.store.put(LOCATIONS, request.postData.getString("devId"), request.postData);
            return true;
        });
    }

    private static void addToToken(JSONObject token, String devId) {
        JSONObject device = new JSONObject();
        device.put("id", devId);
        device.put("gwId", devId);
        device.put("isOnline", true);
        ((JSONArray) token.computeIfAbsent("devices", key -> new JSONArray())).add(device);
    }

    private static String hex(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }
}
