/*
 * Bridges legacy lighting cloud calls onto one PowerBusiness client and turns each
 * Business.ResultListener result into the caller's callback. On failure it passes on the
 * response's error code and message; on success it passes the body, or nothing. Every listener
 * checks the callback for null, so callers may pass none. After a successful area device update it
 * also sums the uploaded dp powers and writes the total, to one decimal, into the cached response
 * bean of the device named by the first power group. onDestroy hands teardown to the client.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.DpPower;
import com.tuya.smart.lighting.sdk.bean.EnergyConsumptionType;
import com.tuya.smart.sdk.api.IResultCallback;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class EnergyConsumptionManager implements LegacyLightingCloudApi {

    /**
     * Shared by every request of this instance and released in onDestroy.
     */
    public final PowerBusiness businessClient = new PowerBusiness();

    /**
     * 计算功率总和，并写入缓存中设备的 power 字段
     */
    private void computeTotalPower(List<PowerGroupBean> powerInfos) {
        // A null or empty list leaves nothing to compute; the device looked up is the one whose id
        // is the first group's name, and its total covers every group in the list.
        if (powerInfos == null || powerInfos.size() == 0) return;
        float sum = 0;
        DeviceRespBean deviceRespBean = PluginManager.service(ITuyaDevicePlugin.class)
                .getDevListCacheManager().getDevRespBean(powerInfos.get(0).getName());
        // The pattern "#.0" with HALF_UP gives one decimal and no leading zero, so a sum of 12.25
        // becomes "12.3" and 0.25 becomes ".3".
        DecimalFormat df = new DecimalFormat("#.0");
        df.setRoundingMode(RoundingMode.HALF_UP);
        for (PowerGroupBean powerGroupBean : powerInfos) {
            // With no cached device nothing would be written, so each group is skipped; the same
            // check runs again after the loop, before writing.
            if (deviceRespBean == null)
                continue;
            List<DpPower> dpPowers = powerGroupBean.getPowers();
            if (dpPowers == null || dpPowers.isEmpty())
                continue;
            for (DpPower dpPower : dpPowers) {
                // The inner loop walks the same list as the outer one, so each dp is matched
                // against itself and every entry with the same dp code, and the last match's power
                // wins; two entries coded "a" with "5" and "7" both end up "7" and add 14.
                List<DpPower> tmpPowers = powerGroupBean.getPowers();
                if (tmpPowers == null || tmpPowers.isEmpty())
                    continue;
                for (DpPower dpPower1 : tmpPowers) {
                    if (dpPower.getDpCode().equals(dpPower1.getDpCode())) {
                        dpPower.setPower(dpPower1.getPower());
                    }
                }
                // A null or empty power is left out of the sum.
                if (TextUtils.isEmpty(dpPower.getPower()))
                    continue;
                // Float.parseFloat throws NumberFormatException on text that is not a number,
                // which would end the success listener before callback.onSuccess runs.
                sum += Float.parseFloat(dpPower.getPower());
            }
        }
        if (deviceRespBean == null)
            return;
        // Zero is written as "0" because "#.0" would format it as ".0".
        if (sum == 0)
            deviceRespBean.power = "0";
        else
            deviceRespBean.power = df.format(sum);
    }

    @Override
    public void publishDpsLegacy(long id, List<String> transfer, String content, IResultCallback callback) {
        businessClient.publishDps(id, transfer, content, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean response, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean response, String apiName) {
                if (callback != null)
                    callback.onSuccess();

            }
        });
    }

    @Override
    public void updateAreaDevicesLegacy(long areaId, List<PowerGroupBean> powerInfo, IResultCallback callback) {
        businessClient.updateAreaDevices(areaId, powerInfo, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean response, String apiName) {
                if (callback != null)
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());

            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean response, String apiName) {
                // The total is computed only after the server accepts the update, from the same
                // list that was sent.
                computeTotalPower(powerInfo);
                if (callback != null)
                    callback.onSuccess();

            }
        });
    }

    @Override
    public void queryEnergyConsumptionLegacy(long areaId, EnergyConsumptionType type, long time, ITuyaResultCallback<ArrayList<AreaEnergyBean>> callback) {
        businessClient.queryEnergyConsumption(areaId, type, time, new Business.ResultListener<ArrayList<AreaEnergyBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<AreaEnergyBean> bean, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<AreaEnergyBean> bean, String apiName) {
                if (callback != null)
                    callback.onSuccess(bean);

            }
        });
    }

    @Override
    public void queryEnergyRecordsLegacy(long areaId, EnergyQuery query, ITuyaResultCallback<ArrayList<AreaEnergyBean>> callback) {
        businessClient.queryEnergyRecords(areaId, query, new Business.ResultListener<ArrayList<AreaEnergyBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<AreaEnergyBean> bean, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<AreaEnergyBean> bean, String apiName) {
                if (callback != null)
                    callback.onSuccess(bean);

            }
        });
    }

    @Override
    public void getAreaListLegacy(String id, ITuyaResultCallback<ArrayList<AreaExtraBean>> callback) {
        businessClient.getAreaList(id, new Business.ResultListener<ArrayList<AreaExtraBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<AreaExtraBean> bean, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<AreaExtraBean> bean, String apiName) {
                if (callback != null)
                    callback.onSuccess(bean);

            }
        });
    }

    @Override
    public void onDestroy() {
        if (businessClient != null) {
            businessClient.onDestroy();
        }
    }
}
