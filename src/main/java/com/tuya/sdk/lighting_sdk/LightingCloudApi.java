package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.lighting.sdk.bean.EnergyConsumptionType;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 灯光云业务服务类
 */
public interface LightingCloudApi {

    /**
     * 根据 areaCode 获取区域信息
     *
     * @param areaCode
     * @param resultListener
     */
    void getAreaList(String areaCode, Business.ResultListener<ArrayList<AreaExtraBean>> resultListener);

    /**
     * 实时用电功率&能耗查询
     *
     * @param groupId               云Id
     * @param energyConsumptionType
     * @param groupEnergyCycleFrom
     * @param resultListener
     */
    @Deprecated
    void queryEnergyConsumption(long groupId, EnergyConsumptionType energyConsumptionType, long groupEnergyCycleFrom, Business.ResultListener<ArrayList<AreaEnergyBean>> resultListener);


    /**
     * 实时用电功率&能耗查询
     *
     * @param areaId         云Id
     * @param energyQuery
     * @param resultListener
     */
    void queryEnergyRecords(long areaId, EnergyQuery energyQuery, Business.ResultListener<ArrayList<AreaEnergyBean>> resultListener);

    /**
     * 灯组控制
     *
     * @param groupId
     * @param groupPowers
     * @param resultListener
     */
    void updateAreaDevices(long groupId, List<PowerGroupBean> groupPowers, Business.ResultListener<Boolean> resultListener);

    /**
     * Sends the given dps message for the listed ids under groupId and reports success as a
     * Boolean.
     */
    void publishDps(long groupId, List<String> dps, String msg, Business.ResultListener<Boolean> resultListener);

    /**
     * Releases the pending requests and resources held by the implementation.
     */
    void onDestroy();
}
