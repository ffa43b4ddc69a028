/*
 * Part of the cloud stand-in (see CloudServer): the homes and their devices, groups, products and
 * meshes (kept in the store's "home", "device", "group", "product" and "mesh" collections, each
 * item with the homeId it belongs to), device commands through the cloud, and where the MQTT
 * broker stand-in is.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.stubs.mqtt.MqttBroker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomeDeviceApis implements CloudServer.Apis {
    public static final String HOME = "home";
    public static final String DEVICE = "device";
    public static final String GROUP = "group";
    public static final String PRODUCT = "product";
    public static final String MESH = "mesh";

    private static MqttBroker sBroker;

    /**
     * The MQTT broker stand-in that the cloud points the SDK at; started on first use.
     */
    public static synchronized MqttBroker broker() throws IOException {
        if (sBroker == null) {
            sBroker = MqttBroker.start();
        }
        return sBroker;
    }

    @Override
    public void register() {
        CloudServer.register("tuya.m.mqtt.broker.get", request -> {
            JSONObject answer = new JSONObject();
            try {
                answer.put("url", broker().getUrl());
            } catch (IOException e) {
                throw new CloudException(CloudServer.SERVER_ERROR, "no broker: " + e.getMessage());
            }
            return answer;
        });
        CloudServer.register("tuya.m.location.list", request -> request.store.list(HOME));
        CloudServer.register("tuya.m.location.add", request -> {
            JSONObject home = new JSONObject();
            long homeId = request.store.nextId();
            home.put("homeId", homeId);
            // HomeBean reads its id from "gid".
            home.put("gid", homeId);
            home.put("admin", true);
            home.putAll(request.postData);
            return request.store.put(HOME, String.valueOf(homeId), home);
        });
        CloudServer.register("tuya.m.location.update", request -> {
            JSONObject home = request.store.get(HOME, request.postData.getString("homeId"));
            home.putAll(request.postData);
            return true;
        });
        CloudServer.register("tuya.m.location.delete", request -> {
            request.store.remove(HOME, request.postData.getString("homeId"));
            return true;
        });
        CloudServer.register("tuya.m.location.get", request -> {
            long homeId = request.postData.getLongValue("homeId");
            JSONObject detail = new JSONObject();
            detail.putAll(request.store.get(HOME, String.valueOf(homeId)));
            JSONArray devices = inHome(request.store.list(DEVICE), homeId);
            Map<String, JSONObject> products = new LinkedHashMap<>();
            for (int i = 0; i < devices.size(); i++) {
                String productId = devices.getJSONObject(i).getString("productId");
                JSONObject product = productId == null ? null : request.store.find(PRODUCT, productId);
                if (product != null) {
                    products.put(productId, product);
                }
            }
            detail.put("devices", devices);
            detail.put("groups", inHome(request.store.list(GROUP), homeId));
            detail.put("products", products.values());
            JSONArray meshes = new JSONArray();
            JSONArray sigMeshes = new JSONArray();
            for (Object mesh : inHome(request.store.list(MESH), homeId)) {
                (((JSONObject) mesh).containsKey("netWorkkey") ? sigMeshes : meshes).add(mesh);
            }
            detail.put("meshes", meshes);
            detail.put("sigMeshes", sigMeshes);
            return detail;
        });
        CloudServer.register("tuya.m.device.get", request -> {
            JSONObject device = new JSONObject();
            device.putAll(request.store.get(DEVICE, request.postData.getString("devId")));
            String productId = device.getString("productId");
            if (productId != null && request.store.find(PRODUCT, productId) != null) {
                device.put("product", request.store.find(PRODUCT, productId));
            }
            return device;
        });
        CloudServer.register("tuya.m.device.update", request -> {
            request.store.get(DEVICE, request.postData.getString("devId")).putAll(request.postData);
            return true;
        });
        CloudServer.register("tuya.m.device.icon.update", request -> {
            request.store.get(DEVICE, request.postData.getString("devId")).put("icon", request.postData.getString("icon"));
            return true;
        });
        CloudServer.register("tuya.m.device.remove", request -> {
            request.store.remove(DEVICE, request.postData.getString("devId"));
            return true;
        });
        CloudServer.register("tuya.m.device.reset", request -> {
            request.store.remove(DEVICE, request.postData.getString("devId"));
            return true;
        });
        CloudServer.register("tuya.m.device.dp.publish", request -> {
            String devId = request.postData.getString("devId");
            request.store.get(DEVICE, devId);
            JSONObject message = new JSONObject();
            message.put("protocol", 5);
            message.put("t", System.currentTimeMillis() / 1000);
            message.put("data", request.postData);
            try {
                broker().publish("smart/mb/out/" + devId, message.toJSONString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new CloudException(CloudServer.SERVER_ERROR, "no broker: " + e.getMessage());
            }
            return true;
        });
    }

    private static JSONArray inHome(List<JSONObject> items, long homeId) {
        JSONArray list = new JSONArray();
        for (JSONObject item : items) {
            if (item.getLongValue("homeId") == homeId) {
                list.add(item);
            }
        }
        return list;
    }
}
