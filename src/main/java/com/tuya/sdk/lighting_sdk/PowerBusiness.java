/*
 * Saves device power values and reads energy consumption data through the cloud, implementing
 * LightingCloudApi. After a successful save, publishDps copies the new power into the device
 * plugin's cached beans. It does this directly for several devices, or through SinglePowerListener
 * and DeviceQueryCallback for a single device. The static helpers createErrorResponse and
 * getDevicePlugin let those two listener classes build failure responses and reach this instance's
 * device plugin. The query methods only build parameters and pass parsed lists of AreaEnergyBean
 * or AreaExtraBean to the listener.
 */
package com.tuya.sdk.lighting_sdk;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.lighting.sdk.bean.EnergyConsumptionType;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class PowerBusiness extends Business implements LightingCloudApi {
    public static final String POWER_SAVE_API = "tuya.m.cl.device.power.save";
    public static final String POWER_LIST_API = "tuya.m.cl.power.list";
    public static final String DP_POWER_SAVE_API = "tuya.m.cl.device.dp.power.save";
    public static final String DP_POWER_LIST_API = "tuya.m.cl.device.dp.power.list";

    /**
     * Resolved once per instance at construction. Every cache update in this class and in the
     * single-device listeners goes through it.
     */
    public final ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);

    public PowerBusiness() {
        super();
    }

    public PowerBusiness(Handler handler) {
        super(handler);
    }

    /**
     * Builds a response carrying only the API name and error fields. It is used for failures that
     * did not come from a server reply, such as an empty device list or a failed device query.
     */
    public static BusinessResponse createErrorResponse(String api, String errorCode, String errorMsg) {
        BusinessResponse response = new BusinessResponse();
        response.setApi(api);
        response.setErrorCode(errorCode);
        response.setErrorMsg(errorMsg);
        return response;
    }

    public static ITuyaDevicePlugin getDevicePlugin(PowerBusiness business) {
        return business.devicePlugin;
    }

    /**
     * 保存设备的power
     * @param gid  家庭Id
     * @param devIds  设备Id列表
     * @param power power值
     * @param resultListener 结果回调
     */
    @Override
    public void publishDps(long gid, final List<String> devIds,
                           final String power, final ResultListener<Boolean> resultListener) {
        // The parameters are built before the empty check, so an empty list still creates them but
        // never sends them.
        ApiParams apiParams = new ApiParams(POWER_SAVE_API, "1.0");
        apiParams.putPostData("devIds", JSONArray.toJSONString(devIds));
        apiParams.putPostData("power", power);
        apiParams.putPostData("gid", gid);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        // With no devices, the call fails locally with code 1001 and no request is made.
        if (devIds.isEmpty()) {
            if (null != resultListener) {
                resultListener.onFailure(createErrorResponse(POWER_SAVE_API, "1001", "none device choose."), false, "none device choose.");
            }
            return;
        }
        // Exactly one device goes through SinglePowerListener, which may query the device before
        // reporting. Two or more devices use the anonymous listener below, which reports at once.
        if (devIds.size() == 1) {
            //修改单个设备的power
            ResultListener<Boolean> listener = new SinglePowerListener(this,resultListener,devIds,power);
            asyncRequest(apiParams, Boolean.class, listener);
        } else {
            asyncRequest(apiParams, Boolean.class, new ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, Boolean o, String errorMsg) {
                    if (null != resultListener) {
                        resultListener.onFailure(bizResponse, o, errorMsg);
                    }
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, Boolean o, String errorMsg) {
                    // The caller is told of success before the cached beans are updated, so a
                    // device's cached power read inside onSuccess is still the old value. IDs not
                    // found in the cache are skipped.
                    if (null != resultListener) {
                        resultListener.onSuccess(bizResponse, o, errorMsg);
                    }
                    //更新本地设备的power
                    for (String devId : devIds) {
                        DeviceBean deviceBean = devicePlugin.getSyteNoDeviceInstance().getDev(devId);
                        if (null != deviceBean) {
                            deviceBean.setPower(power);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void queryEnergyConsumption(long gid, EnergyConsumptionType energyType, long time, final ResultListener<ArrayList<AreaEnergyBean>> resultListener) {
        ApiParams apiParams = new ApiParams(POWER_LIST_API, "1.0");
        // energyType must be non-null. Its getType() value is what is sent as targetType.
        apiParams.putPostData("targetType", energyType.getType());
        apiParams.putPostData("time", time);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, AreaEnergyBean.class, resultListener);
    }

    @Override
    public void queryEnergyRecords(long gid, EnergyQuery query, final ResultListener<ArrayList<AreaEnergyBean>> resultListener) {
        ApiParams apiParams = new ApiParams(POWER_LIST_API, "1.0");
        apiParams.putPostData("targetType", query.getEnergyType().getType());
        apiParams.putPostData("time", query.getTime());
        // Joins the IDs with commas and then drops the trailing comma, e.g. {3, 7} builds "3,7,"
        // and is cut to "3,7".
        StringBuilder areaIds = new StringBuilder();
        for (long areaId : query.getAreaIds()) {
            areaIds.append(areaId + ",");
        }
        String areaIdStr = areaIds.toString();
        // An empty array gives an empty string, which is sent as is. A null array throws before
        // reaching this line.
        if (areaIdStr.length() > 0) {
            areaIdStr = areaIdStr.substring(0, areaIdStr.length() - 1);
        }
        apiParams.putPostData("areaIds", areaIdStr);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, AreaEnergyBean.class, resultListener);
    }


    @Override
    public void getAreaList(String devId, final ResultListener<ArrayList<AreaExtraBean>> resultListener) {
        // Keyed only by device ID; no gid is set.
        ApiParams apiParams = new ApiParams(DP_POWER_LIST_API, "1.0");
        apiParams.putPostData("devId", devId);
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, AreaExtraBean.class, resultListener);
    }

    @Override
    public void updateAreaDevices(long gid, List<PowerGroupBean> powerInfos, final ResultListener<Boolean> resultListener) {
        ApiParams apiParams = new ApiParams(DP_POWER_SAVE_API, "1.0");
        // The whole list is serialized with fastjson into one data field, so the beans' serialized
        // field names define the request body.
        String json = JSON.toJSONString(powerInfos);
        apiParams.putPostData("data", json);
        apiParams.setGid(gid);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, resultListener);
    }
}
