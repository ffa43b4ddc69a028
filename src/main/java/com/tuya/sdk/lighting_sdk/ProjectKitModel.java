/*
 * Binds ProjectApi and AreaApi to one project id and adapts their Business listeners. Area list
 * and area level results are turned into SDK callback calls. The area tree request passes the
 * caller's listener straight through with parent id 0L. DP transfer rules are stored in
 * DpTransferTable rather than returned. Each instance owns its own ProjectApi and AreaApi.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.api.IAreaRequestListener;
import com.tuya.smart.lighting.sdk.area.bean.AreaListInProjectResponse;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.DpTransferBean;

import java.util.ArrayList;

/**
 * <p>
 * 灯控工程相关接口的合并：区域列表、区域树、区域层级及DP转化规则的请求
 * </p>
 */
public class ProjectKitModel {
    /**
     * Log tag used when the DP rule request fails.
     */
    public static final String TAG = "LightingProjectKitModel";
    public ProjectApi projectApi = new ProjectApi();
    public AreaApi areaLoader = new AreaApi();
    public long projectId;

    public ProjectKitModel(long projectId) {
        this.projectId = projectId;
    }

    /**
     * 获取area列表
     **/
    public void requestAreaList(final IAreaRequestListener listener) {
        // The server list is passed on unchanged. On failure the listener gets the
        // BusinessResponse error code and message.
        projectApi.requestAreaList(projectId, new Business.ResultListener<ArrayList<AreaBean>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<AreaBean> areaBeans, String s) {
                listener.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<AreaBean> areaBeans, String s) {
                listener.onSuccess(areaBeans);
            }
        });

    }

    /**
     * 获取DP转化规则
     **/
    public void requestDpTransferRules() {
        // There is no caller callback: a failure is only logged, and a success overwrites the
        // single "dp_transfer_table" entry, so each fetch replaces the previous rules.
        projectApi.requestDpTransferRules(new Business.ResultListener<DpTransferBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, DpTransferBean dpTransferBean, String s) {
                L.e(TAG, "getDpTransferData failed:" + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, DpTransferBean dpTransferBean, String s) {
                DpTransferTable.getInstance().put("dp_transfer_table", dpTransferBean);
            }
        });
    }

    public void requestAreaTree(Business.ResultListener<ArrayList<AreaBean>> listener) {
        // Parent id 0L asks for the top level; LightingProject stores the result under that same
        // key.
        areaLoader.getAreaList(projectId, 0L, listener);
    }

    public void requestAreaLevels(boolean containDevice, boolean containPublicArea, final ITuyaResultCallback<AreaListInProjectResponse> callback) {
        // containPublicArea maps to addPublicArea and containDevice maps to addUnassignedArea. A
        // null callback is allowed: the request is still sent and the result is dropped.
        projectApi.requestAreaConditionList(projectId, containPublicArea, containDevice, new Business.ResultListener<AreaListInProjectResponse>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, AreaListInProjectResponse areaListInProjectResponse, String s) {
                if (callback != null) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, AreaListInProjectResponse areaListInProjectResponse, String s) {
                if (callback != null) {
                    callback.onSuccess(areaListInProjectResponse);
                }
            }
        });
    }

}
