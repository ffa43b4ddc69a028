/*
 * Wraps each lighting area and device cloud call in one method: it builds an ApiParams with an
 * action name and version, scopes it to a group id through setGid, adds the post fields, and hands
 * it to the inherited Business request helpers. Single-object calls go through asyncRequest, which
 * parses the response into the given bean class. List calls go through asyncArrayList, which
 * parses a JSON array of that class. Results and errors reach the caller only through the
 * ResultListener, asynchronously, and the class keeps no state between calls.
 */
package com.tuya.sdk.lighting_sdk;

import com.alibaba.fastjson.JSONArray;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.AreaSetting;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.AreaDeviceSummary;
import com.tuya.smart.lighting.sdk.bean.LightingDeviceListBean;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

import java.util.ArrayList;
import java.util.List;

public class AreaApi extends Business {

    /**
     * Sends only the group id with no area field; the response is parsed into
     * AreaListInProjectResponse.
     */
    public void getAreaListInProject(long gid, ResultListener<AreaListInProjectResponse> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.condition.all.list", "3.0");
        apiParams.setGid(gid);
        asyncRequest(apiParams, AreaListInProjectResponse.class, resultListener);
    }

    public void getSingleArea(long gid,long areaId,ResultListener<SimpleAreaBean> resultListener){
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.condition.single.list", "3.0");
        apiParams.setGid(gid);
        apiParams.putPostData("areaId", areaId);
        asyncRequest(apiParams, SimpleAreaBean.class, resultListener);
    }

    /**
     * currentAreaId is the area the new one is added under; AreaManager.createArea passes its
     * parentId here, and the created area comes back as a SimpleAreaBean.
     */
    public void addArea(long gid, long currentAreaId, String name, int roomLevel, ResultListener<SimpleAreaBean> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.add", "3.0");
        apiParams.setGid(gid);
        apiParams.putPostData("currentAreaId", currentAreaId);
        apiParams.putPostData("name", name);
        apiParams.putPostData("roomLevel", roomLevel);
        asyncRequest(apiParams, SimpleAreaBean.class, resultListener);
    }

    public void updateArea(long gid, long areaId, String name, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.update", "3.0");
        apiParams.setGid(gid);
        apiParams.putPostData("areaId", areaId);
        apiParams.putPostData("name", name);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    public void deleteArea(long gid, long areaId, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.delete", "3.0");
        apiParams.setGid(gid);
        apiParams.putPostData("areaId", areaId);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * tag, limit and offsetKey are passed through unchanged for paging. This call uses API version
     * 2.0, while the area list, add, update and delete calls use 3.0.
     */
    public void getDeviceList(long gid, long areaId, String tag, int limit, String offsetKey, ResultListener<LightingDeviceListBean> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.device.list", "2.0");
        apiParams.setGid(gid);
        apiParams.putPostData("areaId", areaId);
        apiParams.putPostData("tag", tag);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("offsetKey", offsetKey);
        asyncRequest(apiParams, LightingDeviceListBean.class, resultListener);
    }

    public void getAreaDeviceSummary(long gid, long areaId, ResultListener<ArrayList<AreaDeviceSummary>> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.device.summary", "2.0");
        apiParams.setGid(gid);
        apiParams.putPostData("areaId", areaId);
        asyncArrayList(apiParams, AreaDeviceSummary.class, resultListener);
    }

    /**
     * A status of -1 means leave unchanged, and that field is left out of the request. For
     * example, collectionStatus 1, quickSwitchStatus -1 and currentBrightness 50 send areaId,
     * collectionStatus and currentBrightness only. areaSetting must not be null, since its area id
     * is read first.
     */
    public void saveAreaSetting(long gid, AreaSetting areaSetting, ResultListener<AreaSetting> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.setting", "2.0");
        apiParams.setGid(gid);
        apiParams.putPostData("areaId", areaSetting.getAreaId());
        if (areaSetting.getCollectionStatus() != -1) {
            apiParams.putPostData("collectionStatus", areaSetting.getCollectionStatus());
        }
        if (areaSetting.getQuickSwitchStatus() != -1) {
            apiParams.putPostData("quickSwitchStatus", areaSetting.getQuickSwitchStatus());
        }
        if (areaSetting.getCurrentBrightness() != -1) {
            apiParams.putPostData("currentBrightness", areaSetting.getCurrentBrightness());
        }
        asyncRequest(apiParams, AreaSetting.class, resultListener);
    }

    /**
     * The first argument becomes the group id and parentId is sent under the areaId key; the reply
     * is parsed as a list of AreaBean.
     */
    public void getAreaList(long id, long parentId, ResultListener<ArrayList<AreaBean>> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.list", "3.0");
        apiParams.setGid(id);
        apiParams.putPostData("areaId", parentId);
        asyncArrayList(apiParams, AreaBean.class, resultListener);

    }

    /**
     * The device ids are serialized into one JSON array string, so ["a","b"] is sent as that text
     * rather than as repeated fields, and the request is marked as needing a session.
     * GroupSaveListener and TransferSaveListener both start a DeviceTaskPoller from the
     * SaveDeviceToGroupResp this call returns.
     */
    public void saveDevicesToGroup(long groupId, List<String> devicesIdList, long areaId, Business.ResultListener<SaveDeviceToGroupResp> listener)
    {
        ApiParams apiParams = new ApiParams("tuya.m.cl.device.group.save", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devIds", JSONArray.toJSONString(devicesIdList));
        apiParams.putPostData("areaId", areaId);
        apiParams.setGid(groupId);
        asyncRequest(apiParams, SaveDeviceToGroupResp.class, listener);
    }

    /**
     * The group id is set on the params and also sent as an explicit gid post field. Device ids go
     * as a JSON array string, as in saveDevicesToGroup.
     */
    public void saveUnassignedDevices(long groupId, List<String> devicesIdList, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.unassigned.relation.save", "1.0");
        apiParams.setGid(groupId);
        apiParams.putPostData("gid", groupId);
        apiParams.putPostData("devIds", JSONArray.toJSONString(devicesIdList));
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }
}
