/*
 * Part of the cloud stand-in (see CloudServer): the mesh's cloud calls (003_tuya MeshBusiness).
 * Node ids are handed out in order per mesh ("meshNodeId" keeps the next one); the local group ids
 * in use are the items of "meshLocalGroup" and the mesh controllers' local ids the items of
 * "meshControlLocalId" ({localId}, keyed by device id), as the one who runs the stand-in puts them.
 * A registered SIG-mesh node becomes a device of the store ("sig" and its uuid as devId).
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MeshApis implements CloudServer.Apis {
    public static final String NODE_ID = "meshNodeId";
    public static final String LOCAL_GROUP = "meshLocalGroup";
    public static final String CONTROL_LOCAL_ID = "meshControlLocalId";

    @Override
    public void register() {
        CloudServer.register("mesh.node.id.get", request -> nodeIds(request, 1).get(0));
        CloudServer.register("mesh.sig.node.id.get", request -> nodeIds(request, request.postData.getIntValue("count")));
        CloudServer.register("s.m.gw.location.update", request -> true);
        CloudServer.register("mesh.sig.sub.dev.add", request -> {
            JSONObject device = new JSONObject();
            device.put("devId", "sig" + request.postData.getString("uuid"));
            device.put("name", request.postData.getString("productKey"));
            device.put("productId", request.postData.getString("productKey"));
            device.put("uuid", request.postData.getString("uuid"));
            device.put("mac", request.postData.getString("mac"));
            device.put("devKey", request.postData.getString("devKey"));
            device.put("meshId", request.postData.getString("meshId"));
            device.put("nodeId", request.postData.getString("nodeId"));
            return request.store.put(HomeDeviceApis.DEVICE, device.getString("devId"), device);
        });
        CloudServer.register("tuya.m.device.local.group.validate", request -> {
            List<String> free = new ArrayList<>();
            for (String localId : JSON.parseArray(request.postData.getString("localIds"), String.class)) {
                if (request.store.find(LOCAL_GROUP, localId) == null) {
                    free.add(localId);
                }
            }
            return free;
        });
        CloudServer.register("mesh.control.local.id.list", request -> {
            JSONObject map = new JSONObject();
            for (String devId : JSON.parseArray(request.postData.getString("devIds"), String.class)) {
                JSONObject item = request.store.find(CONTROL_LOCAL_ID, devId);
                if (item != null) {
                    map.put(devId, item.getString("localId"));
                }
            }
            return map;
        });
        CloudServer.register("mesh.sub.device.add", request -> {
            // A classic mesh sub-device that was activated: a device of the mesh at its node id.
            JSONObject device = new JSONObject();
            device.put("devId", "mesh" + request.store.nextId());
            device.put("meshId", request.postData.getString("meshId"));
            device.put("nodeId", request.postData.getString("nodeId"));
            device.put("uuid", request.postData.getString("uuid"));
            device.put("productId", request.postData.getString("productId"));
            device.put("localKey", request.postData.getString("authKey"));
            return request.store.put(HomeDeviceApis.DEVICE, device.getString("devId"), device);
        });
    }

    private static List<Integer> nodeIds(CloudRequest request, int count) {
        synchronized (request.store) {
            String meshId = request.postData.getString("meshId");
            JSONObject next = request.store.find(NODE_ID, meshId);
            int id = next == null ? 1 : next.getIntValue("next");
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ids.add(id++);
            }
            JSONObject item = new JSONObject();
            item.put("next", id);
            request.store.put(NODE_ID, meshId, item);
            return ids;
        }
    }
}
