/*
 * Project-level cloud calls: saving a project's control mode, fetching a project, creating one and
 * reading the user's permissions. Each method builds an ApiParams and passes it to an inherited
 * asynchronous request, and the parsed bean is delivered to the listener. The project GET
 * parameters can also be built on their own through a static helper.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;
import com.tuya.smart.lighting.sdk.enums.ControlModeEnum;

public class ProjectBusiness extends Business {

    /**
     * 保存项目的控制模式
     */
    public static final String PROJECT_MODE_SAVE_API = "tuya.m.cl.project.mode.save";
    /**
     * 添加项目
     */
    public static final String PROJECT_ADD_API = "tuya.m.cl.project.add";
    /**
     * 获取project信息
     */
    public static final String PROJECT_GET_API = "tuya.m.cl.project.get";
    /**
     * 获取用户权限信息
     */
    public static final String USER_PERMISSIONS_API = "tuya.m.cl.user.permissions";


    /**
     * 保存项目的控制模式
     *
     * @param gid            当前家庭
     * @param controlMode    控制模式
     * @param resultListener 保存结果回调
     */
    public void saveControlMode(long gid, ControlModeEnum controlMode, ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(PROJECT_MODE_SAVE_API, "1.0");
        // The server receives the enum's getType() value, not the enum name.
        apiParams.putPostData("controlMode", controlMode.getType());
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }

    /**
     * 根据家庭ID获取家庭信息
     * @param gid 家庭ID
     * @param resultListener 结果回调
     */
    public void getProject(long gid, ResultListener<HomeBean> resultListener) {
        ApiParams apiParams = buildProjectGetParams(gid);
        asyncRequest(apiParams, HomeBean.class, resultListener);
    }

    /**
     * Static, so the same request can be built without an instance. The gid goes only into the
     * post data, not into setGid.
     */
    public static ApiParams buildProjectGetParams(long gid) {
        ApiParams apiParams = new ApiParams(PROJECT_GET_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("gid", gid);
        return apiParams;
    }

    public void addProject(String name,
                           double lon,
                           double lat,
                           String geoName,
                           String detail,
                           String leaderName,
                           String leaderMobile,
                           int source,
                           String areas,
                           ResultListener<HomeBean> resultListener) {
        // Not marked session-required, and no gid is set. areas must already be in the string form
        // the server expects.
        ApiParams apiParams = new ApiParams(PROJECT_ADD_API, "1.0");
        apiParams.putPostData("name", name);
        apiParams.putPostData("lat", lat);
        apiParams.putPostData("lon", lon);
        apiParams.putPostData("geoName", geoName);
        apiParams.putPostData("detail", detail);
        apiParams.putPostData("leaderName", leaderName);
        apiParams.putPostData("leaderMobile", leaderMobile);
        apiParams.putPostData("source", source);
        apiParams.putPostData("areas", areas);
        asyncRequest(apiParams, HomeBean.class, resultListener);
    }


    /**
     * Sent with only the session requirement and no gid or fields.
     */
    public void getUserPermissions(ResultListener<UserPermissionData> resultListener) {
        ApiParams apiParams = new ApiParams(USER_PERMISSIONS_API, "1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, UserPermissionData.class, resultListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
