package com.tuya.sdk.bluemesh.mesh.business;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;

import java.util.ArrayList;
import java.util.List;

/**
 * The mesh's cloud calls: node ids for new devices, the gateway location, which local group ids a
 * device may drop and the local ids of mesh controllers.
 */
public class MeshBusiness extends Business {

    public static final String GW_LOCATION_UPDATE_API = "s.m.gw.location.update";
    public static final String LOCAL_GROUP_VALIDATE_API = "tuya.m.device.local.group.validate";
    /** The node-id and controller APIs' names are not in the code; these are the stand-in's. */
    public static final String MESH_NODE_ID_API = "mesh.node.id.get";
    public static final String SIG_MESH_NODE_ID_API = "mesh.sig.node.id.get";
    public static final String CONTROL_LOCAL_ID_API = "mesh.control.local.id.list";
    public static final String SIG_MESH_SUB_DEV_ADD_API = "mesh.sig.sub.dev.add";
    public static final String SUB_DEVICE_ADD_API = "mesh.sub.device.add";

    /** One free node id of a classic mesh. */
    public void getMeshDeviceNodeId(String meshId, ResultListener<Integer> listener) {
        // Like every call in this class, this uses version 1.0 and needs a logged-in session; the
        // answer is parsed as one Integer.
        ApiParams params = new ApiParams(MESH_NODE_ID_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("meshId", meshId);
        asyncRequest(params, Integer.class, listener);
    }

    /** count free node ids (unicast addresses) of a SIG mesh. */
    public void getSigMeshNodeId(String meshId, int count, ResultListener<ArrayList<Integer>> listener) {
        ApiParams params = new ApiParams(SIG_MESH_NODE_ID_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("meshId", meshId);
        // count is how many ids to ask for; the answer is parsed as a list of Integer.
        params.putPostData("count", count);
        asyncArrayList(params, Integer.class, listener);
    }

    /** Tells the cloud that the gateway's location is the phone's; the result is not waited for. */
    public void gwLocationUpdate(String gwId) {
        ApiParams params = new ApiParams(GW_LOCATION_UPDATE_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("gwId", gwId);
        // No listener is given, so the caller never learns whether the update failed.
        asyncRequest(params);
    }

    /** Of the local group ids a device holds, those the cloud no longer uses (the device may drop). */
    public void getServerGroupValidateList(String devId, List<String> localIds, ResultListener<ArrayList<String>> listener) {
        ApiParams params = new ApiParams(LOCAL_GROUP_VALIDATE_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("devId", devId);
        // The ids go as one JSON array string, e.g. ["1","2"].
        params.putPostData("localIds", JSON.toJSONString(localIds));
        // Always sent as 4.
        params.putPostData("type", 4);
        asyncArrayList(params, String.class, listener);
    }

    /** The local ids of mesh controllers, as a map from device id to local id. */
    public void getMeshControlLocalIdList(List<String> devIds, ResultListener<JSONObject> listener) {
        ApiParams params = new ApiParams(CONTROL_LOCAL_ID_API, "1.0");
        params.setSessionRequire(true);
        // The device ids go as a JSON array string; the answer stays a raw JSON object, not a
        // typed bean.
        params.putPostData("devIds", JSON.toJSONString(devIds));
        asyncRequest(params, listener);
    }

    /** Registers a provisioned node of a SIG mesh; the cloud answers with its device. */
    public void addSigMeshSubDev(String meshId, String uuid, String nodeId, String productKey, String version, String devKey,
                                 String mac, String extInfo, ResultListener<DeviceRespBean> listener) {
        ApiParams params = new ApiParams(SIG_MESH_SUB_DEV_ADD_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("meshId", meshId);
        params.putPostData("uuid", uuid);
        params.putPostData("nodeId", nodeId);
        params.putPostData("productKey", productKey);
        // The version is posted under the key ver.
        params.putPostData("ver", version);
        params.putPostData("devKey", devKey);
        params.putPostData("mac", mac);
        params.putPostData("extInfo", extInfo);
        asyncRequest(params, DeviceRespBean.class, listener);
    }

    /** Registers an activated classic mesh sub-device at its node id; the result is its device. */
    public void addSubDevice(String meshId, String uuid, String nodeId, String authKey, String productId, String ver,
                             ResultListener<DeviceRespBean> listener) {
        ApiParams params = new ApiParams(SUB_DEVICE_ADD_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("meshId", meshId);
        params.putPostData("uuid", uuid);
        params.putPostData("nodeId", nodeId);
        params.putPostData("authKey", authKey);
        params.putPostData("productId", productId);
        params.putPostData("ver", ver);
        asyncRequest(params, DeviceRespBean.class, listener);
    }
}
