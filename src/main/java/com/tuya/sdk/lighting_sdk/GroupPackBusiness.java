package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackListBean;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

import java.util.ArrayList;
import java.util.List;

/**
 * group pack API 的简单封装
 */
public class GroupPackBusiness extends Business {
    /**
     * 创建组包
     */
    public void addPackage(long areaId, String name, String topCategory, ResultListener<GroupPackBean> result) {
        // The request is asynchronous; the listener is called back later and the response body is
        // parsed as GroupPackBean.
        ApiParams apiBean = new ApiParams("tuya.m.cl.group.package.add", "1.0");
        apiBean.putPostData("areaId", areaId);
        apiBean.putPostData("name", name);
        apiBean.putPostData("topCategory", topCategory);
        asyncRequest(apiBean, GroupPackBean.class, result);
    }

    /**
     * 重命名组包
     *
     * @param groupPackageId 组包id
     * @param name           组包 名称
     * @param result         结果回调
     */
    public void updatePackage(String groupPackageId, String name, ResultListener<Boolean> result) {
        // Only the name changes; the server reply is read as a plain Boolean.
        ApiParams apiBean = new ApiParams("tuya.m.cl.group.package.update", "1.0");
        apiBean.putPostData("groupPackageId", groupPackageId);
        apiBean.putPostData("name", name);
        asyncRequest(apiBean, Boolean.class, result);
    }

    /**
     * 删除组包
     */
    public void deletePackage(String groupPackageId, ResultListener<Boolean> result) {
        ApiParams apiBean = new ApiParams("tuya.m.cl.group.package.delete", "1.0");
        apiBean.putPostData("groupPackageId", groupPackageId);
        asyncRequest(apiBean, Boolean.class, result);
    }


    /**
     * 列出组包列表
     *
     * @param areaId    区域Id
     * @param limit     分页
     * @param offsetKey 偏移量
     * @param result    结果回调
     */
    public void listPackages(long areaId, int limit, String offsetKey, ResultListener<GroupPackListBean> result) {
        // Paging is by offsetKey rather than a page number; pass the key from the previous page to
        // continue.
        ApiParams apiBean = new ApiParams("tuya.m.cl.group.package.list", "1.0");
        apiBean.putPostData("areaId", areaId);
        apiBean.putPostData("limit", limit);
        apiBean.putPostData("offsetKey", offsetKey);
        asyncRequest(apiBean, GroupPackListBean.class, result);
    }

    /**
     * 保存设备到组包
     *
     * @param groupPackageId 组包Id
     * @param addDevIds      要加入到组包的设备Id, null 时传空数组
     * @param deleteDevIds   要从组包中删除的设备Id，null 时传空数组
     * @param result         结果回调
     */
    public void saveDevicesToPackage(String groupPackageId, List<String> addDevIds, List<String> deleteDevIds, ResultListener<SaveDeviceToGroupResp> result) {
        // Both id lists are always sent, so one call can add and remove devices together.
        ApiParams apiBean = new ApiParams("tuya.m.cl.device.group.package.save", "1.0");
        // A null list is sent as an empty array rather than left out, so the request shape stays
        // fixed.
        apiBean.putPostData("deleteDevIds", deleteDevIds != null ? deleteDevIds.toArray() : new ArrayList<>().toArray());
        apiBean.putPostData("addDevIds", addDevIds != null ? addDevIds.toArray() : new ArrayList<>().toArray());
        apiBean.putPostData("groupPackageId", groupPackageId);
        asyncRequest(apiBean, SaveDeviceToGroupResp.class, result);
    }

    /**
     * 查询组包信息
     *
     * @param groupPackageId 组包Id
     * @param result         结果回调
     */
    public void getPackage(String groupPackageId, ResultListener<GroupPackBean> result) {
        ApiParams apiBean = new ApiParams("tuya.m.cl.group.package.get", "1.0");
        apiBean.putPostData("groupPackageId", groupPackageId);
        asyncRequest(apiBean, GroupPackBean.class, result);
    }

    /**
     * 查询可加入组包的设备列表
     *
     * @param gid            请求的 gid
     * @param areaId         区域Id
     * @param groupPackageId 组包Id
     * @param topCategory    顶设备类别
     * @param limit          返回数量
     * @param offsetKey      偏移量
     * @param result         结果回调
     */
    public void listJoinableDevices(long gid, long areaId, String groupPackageId, String topCategory, int limit, String offsetKey, ResultListener<GroupDeviceListRespBean> result) {
        // The gid is set on the request itself, not in the post body, unlike the other fields.
        ApiParams apiBean = new ApiParams("tuya.m.cl.device.group.package.join.or.no.list", "1.0");
        apiBean.putPostData("areaId", areaId);
        apiBean.setGid(gid);
        apiBean.putPostData("groupPackageId", groupPackageId);
        apiBean.putPostData("topCategory", topCategory);
        apiBean.putPostData("limit", limit);
        apiBean.putPostData("offsetKey", offsetKey);
        asyncRequest(apiBean, GroupDeviceListRespBean.class, result);
    }

    /**
     * 查询组包中的设备列表
     *
     * @param gid            请求的 gid
     * @param groupPackageId 组包Id
     * @param limit          返回数量
     * @param offsetKey      查询偏移
     * @param result         结果回调
     */
    public void listPackageDevices(long gid, String groupPackageId, int limit, String offsetKey, ResultListener<GroupDeviceListRespBean> result) {
        // Same paging scheme as listPackages: limit plus the offsetKey returned by the prior call.
        ApiParams apiBean = new ApiParams("tuya.m.cl.group.package.device.list", "1.0");
        apiBean.setGid(gid);
        apiBean.putPostData("groupPackageId", groupPackageId);
        apiBean.putPostData("limit", limit);
        apiBean.putPostData("offsetKey", offsetKey);
        asyncRequest(apiBean, GroupDeviceListRespBean.class, result);
    }


    /**
     * 按组包过滤 mesh 设备，返回 FilterGroup 列表
     *
     * @param gid            请求的 gid
     * @param groupPackageId 组包Id
     * @param devIds         一组 devId
     * @param action         操作类型
     * @param result         结果回调
     */
    public void filterMeshDevices(long gid, String groupPackageId, List<String> devIds, int action, ResultListener<ArrayList<FilterGroup>> result) {
        // devIds has no null guard here, unlike saveDevicesToPackage; a null list throws before
        // any request is sent.
        ApiParams apiBean = new ApiParams("tuya.m.cl.device.group.package.mesh.filter.list", "1.0");
        apiBean.putPostData("groupPackageId", groupPackageId);
        apiBean.setGid(gid);
        apiBean.putPostData("devIds", devIds.toArray());
        apiBean.putPostData("action", action);
        // The reply is a JSON array, so asyncArrayList is used and the result arrives as a list of
        // FilterGroup.
        asyncArrayList(apiBean, FilterGroup.class, result);
    }

    /**
     * 下发组包 dp
     */
    public void publishDps(long gid, String groupPackageId, String dps, ResultListener<Boolean> result) {
        // dps is passed through as an already serialized string; it is not built or checked here.
        ApiParams apiBean = new ApiParams("tuya.m.cl.group.package.dp.publish", "1.0");
        apiBean.setGid(gid);
        apiBean.putPostData("groupPackageId", groupPackageId);
        apiBean.putPostData("dps", dps);
        asyncRequest(apiBean, Boolean.class, result);
    }

}
