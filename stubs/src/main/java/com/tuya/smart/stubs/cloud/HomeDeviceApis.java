/*
 * Part of the cloud stand-in (see CloudServer): the homes and their devices, groups, products and
 * meshes (kept in the store's "home", "device", "group", "product" and "mesh" collections, each
 * item with the homeId it belongs to), device commands through the cloud, and where the MQTT
 * broker stand-in is. A home carries its owner's uid under "uid": the home and device APIs run in
 * a session and see only the homes of its account and their devices.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.stubs.mqtt.MqttBroker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class HomeDeviceApis implements CloudServer.Apis {
    public static final String HOME = "home";
    public static final String DEVICE = "device";
    public static final String GROUP = "group";
    public static final String PRODUCT = "product";
    public static final String MESH = "mesh";

    private static MqttBroker sBroker;
    /** The stores of the clouds that handed out devices: each keeps what its devices report. */
    private static final Set<CloudStore> STORES = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * The MQTT broker stand-in that the cloud points the SDK at; started on first use.
     */
    public static synchronized MqttBroker broker() throws IOException {
        if (sBroker == null) {
            sBroker = MqttBroker.start();
            sBroker.listen(HomeDeviceApis::keepReport);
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
        CloudServer.register("tuya.m.location.list", request -> {
            String uid = uid(request);
            List<JSONObject> homes = new ArrayList<>();
            for (JSONObject home : request.store.list(HOME)) {
                if (uid.equals(home.getString("uid"))) {
                    homes.add(home);
                }
            }
            return homes;
        });
        CloudServer.register("tuya.m.location.add", request -> {
            JSONObject home = new JSONObject();
            long homeId = request.store.nextId();
            home.put("homeId", homeId);
            // HomeBean reads its id from "gid".
            home.put("gid", homeId);
            home.put("admin", true);
            home.putAll(request.postData);
            home.put("uid", uid(request));
            return request.store.put(HOME, String.valueOf(homeId), home);
        });
        CloudServer.register("tuya.m.location.update", request -> {
            JSONObject home = home(request, request.postData.getString("homeId"));
            home.putAll(request.postData);
            return true;
        });
        CloudServer.register("tuya.m.location.delete", request -> {
            request.store.remove(HOME, home(request, request.postData.getString("homeId")).getString("homeId"));
            return true;
        });
        CloudServer.register("tuya.m.location.get", request -> {
            long homeId = request.postData.getLongValue("homeId");
            JSONObject detail = new JSONObject();
            detail.putAll(home(request, String.valueOf(homeId)));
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
            STORES.add(request.store);
            return detail;
        });
        CloudServer.register("tuya.m.device.get", request -> {
            JSONObject device = new JSONObject();
            device.putAll(device(request));
            String productId = device.getString("productId");
            if (productId != null && request.store.find(PRODUCT, productId) != null) {
                device.put("product", request.store.find(PRODUCT, productId));
            }
            STORES.add(request.store);
            return device;
        });
        CloudServer.register("tuya.m.device.update", request -> {
            device(request).putAll(request.postData);
            return true;
        });
        CloudServer.register("tuya.m.device.icon.update", request -> {
            device(request).put("icon", request.postData.getString("icon"));
            return true;
        });
        CloudServer.register("tuya.m.device.remove", request -> {
            request.store.remove(DEVICE, device(request).getString("devId"));
            return true;
        });
        CloudServer.register("tuya.m.device.reset", request -> {
            request.store.remove(DEVICE, device(request).getString("devId"));
            return true;
        });
        CloudServer.register("tuya.m.device.dp.publish", request -> {
            publish(request.store, request.postData);
            return true;
        });
    }

    /**
     * Passes a dp command ({"devId", "dps", ...}) on to its device through the broker, on
     * "smart/mb/out/{devId}"; an unknown device is an error answer.
     */
    static void publish(CloudStore store, JSONObject data) throws CloudException {
        String devId = data.getString("devId");
        store.get(DEVICE, devId);
        JSONObject message = new JSONObject();
        message.put("protocol", 5);
        message.put("t", System.currentTimeMillis() / 1000);
        message.put("data", data);
        try {
            broker().publish("smart/mb/out/" + devId, message.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CloudException(CloudServer.SERVER_ERROR, "no broker: " + e.getMessage());
        }
    }

    /**
     * The uid of the account whose session the call runs in; no session is an error answer.
     */
    private static String uid(CloudRequest request) throws CloudException {
        return UserCloudApis.account(request).getString("uid");
    }

    /**
     * One of the homes of the session's account; another account's home is as unknown as none.
     */
    private static JSONObject home(CloudRequest request, String homeId) throws CloudException {
        String uid = uid(request);
        JSONObject home = request.store.find(HOME, homeId);
        if (home == null || !uid.equals(home.getString("uid"))) {
            throw new CloudException(CloudServer.NOT_EXISTS, "no home " + homeId);
        }
        return home;
    }

    /**
     * The device of the call ("devId") in one of the session account's homes.
     */
    private static JSONObject device(CloudRequest request) throws CloudException {
        String uid = uid(request);
        String devId = request.postData.getString("devId");
        JSONObject device = request.store.get(DEVICE, devId);
        JSONObject home = request.store.find(HOME, String.valueOf(device.get("homeId")));
        if (home == null || !uid.equals(home.getString("uid"))) {
            throw new CloudException(CloudServer.NOT_EXISTS, "no device " + devId);
        }
        return device;
    }

    /**
     * A device's dp report on "smart/mb/in/{devId}" ({"protocol": 4, "data": {"devId", "dps"}}):
     * the device is online and keeps the dps.
     */
    private static void keepReport(String topic, byte[] payload) {
        if (!topic.startsWith("smart/mb/in/")) {
            return;
        }
        JSONObject message;
        try {
            message = JSON.parseObject(new String(payload, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return;
        }
        JSONObject data = message == null ? null : message.getJSONObject("data");
        if (data == null || message.getIntValue("protocol") != 4 || data.getJSONObject("dps") == null) {
            return;
        }
        String devId = data.containsKey("devId") ? data.getString("devId") : topic.substring("smart/mb/in/".length());
        synchronized (STORES) {
            for (CloudStore store : STORES) {
                JSONObject device = store.find(DEVICE, devId);
                if (device != null) {
                    device.put("isOnline", true);
                    if (device.getJSONObject("dps") == null) {
                        device.put("dps", new JSONObject());
                    }
                    device.getJSONObject("dps").putAll(data.getJSONObject("dps"));
                }
            }
        }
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
