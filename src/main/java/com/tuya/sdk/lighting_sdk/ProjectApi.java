/*
 * Declares this module's server requests as ApiParams calls on the Business base class. Each call
 * names an API and version, and the result, parsed into the given bean class, goes to the listener
 * asynchronously. Project-scoped calls set the gid to the project id. The DP rule list has no gid
 * and only sets the session requirement.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.DpTransferBean;
import com.tuya.smart.lighting.sdk.bean.ProjectConfigRespBean;

import java.util.ArrayList;

/**
 * <p>
 * 工程业务接口：工程配置、工程信息、区域列表及DP转译规则的请求
 * </p>
 */
public class ProjectApi extends Business {

    /**
     * Unlike requestProjectHome, no session requirement is set here.
     */
    public void requestProjectConfig(long projectId, ResultListener<ProjectConfigRespBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.project.config.get", "1.0");
        apiParams.setGid(projectId);
        asyncRequest(apiParams, ProjectConfigRespBean.class, listener);
    }

    public void requestProjectHome(long projectId, ResultListener<HomeBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.project.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.setGid(projectId);
        asyncRequest(apiParams, HomeBean.class, listener);
    }

    public void requestAreaList(long projectId, ResultListener<ArrayList<AreaBean>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.collection.list", "1.0");
        apiParams.setGid(projectId);
        // asyncArrayList parses the response as a list of AreaBean instead of a single bean.
        asyncArrayList(apiParams, AreaBean.class, listener);
    }

    /**
     * 获取转译规则
     **/
    public void requestDpTransferRules(ResultListener<DpTransferBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.dp.rule.list", "1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, DpTransferBean.class, listener);
    }


    /**
     * Uses version 3.0 and sends both flags as post data under their own names. The caller decides
     * which value goes into each flag.
     */
    public void requestAreaConditionList(long projectId, boolean addPublicArea, boolean addUnassignedArea, final ResultListener<AreaListInProjectResponse> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.cl.area.condition.all.list", "3.0");
        apiParams.setGid(projectId);
        apiParams.putPostData("addPublicArea", addPublicArea);
        apiParams.putPostData("addUnassignedArea", addUnassignedArea);

        asyncRequest(apiParams, AreaListInProjectResponse.class, listener);
    }
}
