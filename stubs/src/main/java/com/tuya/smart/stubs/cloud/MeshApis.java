/*
 * Part of the cloud stand-in (see CloudServer): the mesh's cloud calls (003_tuya MeshBusiness).
 * Node ids are handed out in order per mesh ("meshNodeId" keeps the next one); a SIG-mesh node's id
 * is its primary element's address, and the low 3 bits of an address are the element, so SIG node
 * ids go in steps of 8. The local group ids in use are the items of "meshLocalGroup" and the mesh
 * controllers' local ids the items of "meshControlLocalId" ({localId}, keyed by device id), as the
 * one who runs the stand-in puts them. A registered node becomes a device of the store ("sig" and
 * its uuid, or "mesh" and a number, as devId) in the home of its mesh (the "mesh" item keyed by
 * its meshId); a gateway's location update puts a device into the home of its mesh again.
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
        CloudServer.register("mesh.node.id.get", request -> nodeIds(request, 1, 1).get(0));
        CloudServer.register("mesh.sig.node.id.get", request -> nodeIds(request, request.postData.getIntValue("count"), 8));
        CloudServer.register("s.m.gw.location.update", request -> {
            JSONObject device = request.store.get(HomeDeviceApis.DEVICE, request.postData.getString("gwId"));
            device.put("homeId", homeOfMesh(request, device.getString("meshId")));
            return true;
        });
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
            device.put("homeId", homeOfMesh(request, request.postData.getString("meshId")));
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
            device.put("homeId", homeOfMesh(request, request.postData.getString("meshId")));
            return request.store.put(HomeDeviceApis.DEVICE, device.getString("devId"), device);
        });
    }

    /** The home of a mesh of the store. */
    private static long homeOfMesh(CloudRequest request, String meshId) throws CloudException {
        return request.store.get(HomeDeviceApis.MESH, meshId).getLongValue("homeId");
    }

    /** count free node ids of a mesh, step apart, from the mesh's next one (the first one: step). */
    private static List<Integer> nodeIds(CloudRequest request, int count, int step) {
        synchronized (request.store) {
            String meshId = request.postData.getString("meshId");
            JSONObject next = request.store.find(NODE_ID, meshId);
            int id = next == null ? step : next.getIntValue("next");
            id = (id + step - 1) / step * step;
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ids.add(id);
                id += step;
            }
            JSONObject item = new JSONObject();
            item.put("next", id);
            request.store.put(NODE_ID, meshId, item);
            return ids;
        }
    }
}
