/*
 * Declares the lighting cloud calls for area lists, energy queries, area-device power updates and
 * dp publishing, each reporting through the SDK's IResultCallback or ITuyaResultCallback instead
 * of a Business listener.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.EnergyConsumptionType;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Counterpart of {@link LightingCloudApi} that reports through {@link IResultCallback}
 * and {@link ITuyaResultCallback}.
 */
public interface LegacyLightingCloudApi {

    void getAreaListLegacy(String areaCode, ITuyaResultCallback<ArrayList<AreaExtraBean>> callback);

    @Deprecated
    void queryEnergyConsumptionLegacy(long groupId, EnergyConsumptionType energyConsumptionType, long groupEnergyCycleFrom, ITuyaResultCallback<ArrayList<AreaEnergyBean>> callback);

    /**
     * Takes an EnergyQuery object in place of the separate type and cycle-start arguments of the
     * deprecated energy query.
     */
    void queryEnergyRecordsLegacy(long areaId, EnergyQuery energyQuery, ITuyaResultCallback<ArrayList<AreaEnergyBean>> callback);

    void updateAreaDevicesLegacy(long groupId, List<PowerGroupBean> groupPowers, IResultCallback resultCallback);

    @Deprecated
    void publishDpsLegacy(long areaId, List<String> devId, String dps, IResultCallback resultCallback);

    /**
     * Ends the use of the implementing instance.
     */
    void onDestroy();
}
