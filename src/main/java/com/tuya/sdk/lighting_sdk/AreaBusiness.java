/*
 * Wraps the lighting-area cloud calls: listing and creating areas (rooms), sending DP commands to
 * an area, assigning devices to areas, and fetching mesh local IDs, task results and mesh filter
 * groups. Each method builds an ApiParams with an API name and version and adds post fields. It
 * then hands the params to the inherited asyncRequest or asyncArrayList, which delivers the result
 * or error to the caller's listener. Nothing is stored between calls. Most calls mark the request
 * as session-required and attach the home or project ID as the request gid, and several also send
 * it as a gid post field.
 */
package com.tuya.sdk.lighting_sdk;

import com.alibaba.fastjson.JSONArray;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.ProjectSigMeshDeviceBean;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.RelationUpdateBean;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

import java.util.ArrayList;
import java.util.List;

public class AreaBusiness extends Business {

    /**
     * API names sent to the server. Every method in this class uses version 1.0 except
     * allocBleMeshLocalId, which uses 2.0.
     */
    public static final String AREA_LIST_API = "tuya.m.my.group.area.list";
    public static final String AREA_DP_PUBLISH_API = "tuya.m.cl.area.dp.publish";
    public static final String DEVICE_RELATIONS_SAVE_API = "tuya.m.cl.device.relations.save";
    public static final String AREA_UNASSIGNED_RELATION_SAVE_API = "tuya.m.cl.area.unassigned.relation.save";
    public static final String ROOM_ADD_API = "tuya.m.bl.room.add";
    public static final String AREA_REF_INFO_API = "tuya.m.area.ref.info";
    public static final String LOCAL_ID_GET_API = "tuya.m.cl.group.local.id.get";
    public static final String TASK_RESULT_GET_API = "tuya.m.cl.device.task.result.get";
    public static final String PROJECT_MESH_LIST_API = "tuya.m.cl.device.project.mesh.list";
    public static final String BLE_MESH_LOCAL_ID_ALLOC_API = "tuya.m.device.ble.mesh.local.id.alloc";


    /**
     * 获取所有分组
     * @param gid 家庭Id
     * @param resultListener 结果回调
     */
    public void getAreaList(long gid, final Business.ResultListener<ArrayList<GroupInfo>> resultListener) {
        ApiParams apiParams = new ApiParams(AREA_LIST_API, "1.0");
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        apiParams.putPostData("gid", gid);
        // The list variant is used because the result is an array, with each element read as a
        // GroupInfo.
        asyncArrayList(apiParams, GroupInfo.class, resultListener);
    }

    /**
     * 向分组下发Dps
     * @param gid 家庭ID
     * @param areaId 分组Id
     * @param resultListener 结果回调
     * @param dps 设备的Dps
     */
    public void publishAreaDp(long gid, long areaId, String dps, Business.ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(AREA_DP_PUBLISH_API, "1.0");
        // dps is passed through untouched, so the caller must already have it in the string form
        // the server expects.
        apiParams.putPostData("areaId", areaId);
        apiParams.putPostData("dps", dps);
        apiParams.putPostData("gid", gid);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    public void saveUnassignedRelations(long gid, List<String> devIds, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(AREA_UNASSIGNED_RELATION_SAVE_API, "1.0");
        apiParams.setGid(gid);
        apiParams.putPostData("gid", gid);
        // The ID list is sent as a JSON array string, e.g. a list of d1 and d2 becomes the text
        // ["d1","d2"]. Unlike saveDeviceRelations, no areaId is sent.
        apiParams.putPostData("devIds", JSONArray.toJSONString(devIds));
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Sends the same API and fields as saveDevicesToGroup. Only the bean the response is read into
     * differs, so choose the method by the result type the caller needs.
     */
    public void saveDeviceRelations(long gid, long areaId, List<String> devIds, Business.ResultListener<RelationUpdateBean> resultListener) {
        ApiParams apiParams = new ApiParams(DEVICE_RELATIONS_SAVE_API, "1.0");
        apiParams.putPostData("areaId", areaId);
        apiParams.putPostData("devIds", JSONArray.toJSONString(devIds));
        apiParams.putPostData("gid", gid);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, RelationUpdateBean.class, resultListener);
    }

    public void saveDevicesToGroup(long gid, long areaId, List<String> devIds, ResultListener<SaveDeviceToGroupResp> resultListener) {
        ApiParams apiParams = new ApiParams(DEVICE_RELATIONS_SAVE_API, "1.0");
        apiParams.putPostData("areaId", areaId);
        apiParams.putPostData("devIds", JSONArray.toJSONString(devIds));
        apiParams.putPostData("gid", gid);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, SaveDeviceToGroupResp.class, resultListener);
    }

    public void addRoom(long gid, String groupName, Business.ResultListener<GroupInfo> resultListener) {
        ApiParams apiParams = new ApiParams(ROOM_ADD_API, "1.0");
        apiParams.putPostData("name", groupName);
        apiParams.putPostData("gid", gid);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, GroupInfo.class, resultListener);
    }


    /**
     * Takes no gid, sends no fields and does not call setSessionRequire, unlike the other requests
     * in this class.
     */
    public void getAreaRefInfo(Business.ResultListener<ShortcutSchema> resultListener) {
        ApiParams apiParams = new ApiParams(AREA_REF_INFO_API, "1.0");
        asyncRequest(apiParams, ShortcutSchema.class, resultListener);
    }

    /**
     * Same API and field as TaskResultBusiness.getTaskResult. No gid is attached.
     */
    public void getTaskResult(String taskId, final ResultListener<DeviceTaskResultBean> resultListener) {
        ApiParams apiParams = new ApiParams(TASK_RESULT_GET_API, "1.0");
        apiParams.putPostData("taskId", taskId);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, DeviceTaskResultBean.class, resultListener);
    }

    /**
     * groupId is sent under the areaId field. gid is set only on the request, not as a post field.
     */
    public void getLocalIds(long gid, long groupId, final ResultListener<ArrayList<MeshDeviceInfo>> resultListener) {
        ApiParams apiParams = new ApiParams(LOCAL_ID_GET_API, "1.0");
        apiParams.putPostData("areaId", groupId);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, MeshDeviceInfo.class, resultListener);
    }

    public void getProjectMeshDevices(long gid, final ResultListener<ProjectSigMeshDeviceBean> resultListener) {
        ApiParams apiParams = new ApiParams(PROJECT_MESH_LIST_API, "1.0");
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, ProjectSigMeshDeviceBean.class, resultListener);
    }

    /**
     * No gid is attached, so only meshId and type go with the request, and the result is read as a
     * plain string.
     */
    public void allocBleMeshLocalId(String meshId,String type,final ResultListener<String> resultListener) {
        ApiParams apiParams = new ApiParams(BLE_MESH_LOCAL_ID_ALLOC_API, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("meshId",meshId);
        apiParams.putPostData("type",type);
        asyncRequest(apiParams, String.class, resultListener);
    }

    /**
     * devIds is put in as the List itself rather than as a JSON string, as the other methods here
     * do. homeId goes only to setGid.
     */
    public void saveDeviceRooms(long homeId,long roomId,List<String> devIds,ResultListener<Boolean> listener){
        ApiParams params = new ApiParams("tuya.m.cl.device.room.save", "1.0");
        params.setSessionRequire(true);
        params.putPostData("devIds",devIds);
        params.putPostData("areaId",roomId);
        params.setGid(homeId);
        asyncRequest(params,Boolean.class,listener);
    }

    /**
     * The area ID and the JSON-encoded device IDs are both sent, and the filter groups come back
     * as a list.
     */
    public void getMeshFilterGroups(long gid, long areaId, List<String> devIds,ResultListener<ArrayList<FilterGroup>> listener) {
        ApiParams params = new ApiParams("tuya.m.cl.device.mesh.filter.list", "1.0");
        params.setSessionRequire(true);
        params.putPostData("devIds", JSONArray.toJSONString(devIds));
        params.putPostData("areaId", areaId);
        params.setGid(gid);
        asyncArrayList(params,FilterGroup.class,listener);
    }

}
