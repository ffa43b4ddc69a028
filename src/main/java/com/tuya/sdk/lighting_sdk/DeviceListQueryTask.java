/*
 * Makes sure the device cache holds product details for the requested devices before the next step
 * runs. It reports state 10, drops ids whose cached DeviceBean already has a ProductBean, and asks
 * the cache manager to fetch the rest. Both the success and error callbacks run the next step with
 * the step's own devIds, so the next step starts after the fetch and a failed fetch never stops
 * the chain.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.ITuyaDeviceDataCacheManager;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 *  本地查询申请设备的详情
 *  如果本地没有该设备的详情，那么需要网络查询
 *
 */
public class DeviceListQueryTask extends TransferStep {

    public final ITuyaDevicePlugin devicePlugin;


    public DeviceListQueryTask(long homeId, long areaId, List<String> devIds, DefaultDeviceTransferListener transferListener) {
        super(homeId, areaId, devIds, transferListener);
        // Resolved from PluginManager once, when the task is built, not on each call.
        devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
    }


    @Override
    public int execute(Object param) {
        return startTransfer((List<String>) param);
    }

    public int startTransfer(List<String> devIds) {
        transferListener.onTransferStateChanged(10);
        // Returns STATE_PASS_ON without running the next step when there are no ids, or when the
        // plugin or cache manager is missing.
        if (devIds == null || devIds.size() <= 0 || devicePlugin == null) {
            return TransferStep.STATE_PASS_ON;
        }
        ITuyaDeviceDataCacheManager manager = devicePlugin.newTuyaDeviceDataCacheManager();
        if (manager == null) {
            return TransferStep.STATE_PASS_ON;
        }
        // Works on a copy so ids can be removed while the caller's list is iterated. For ids [a,
        // b, c] where only a is cached with a product, [b, c] is fetched.
        List<String> needQueryDevIds = new ArrayList<>(devIds);
        for (String devId : devIds) {
            DeviceBean deviceBean = manager.getDev(devId);
            if (deviceBean != null && deviceBean.getProductBean() != null) {
                // remove devId
                needQueryDevIds.remove(devId);
            }
        }

        manager.getDeviceListByDevIds(needQueryDevIds, new ITuyaDataCallback<List<DeviceBean>>() {
            @Override
            public void onSuccess(List<DeviceBean> devices) {
                // Passes the devIds field set at construction, not the list given to
                // startTransfer.
                getNextStep().execute(DeviceListQueryTask.this.devIds);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // 即使报错，后续也进行后续逻辑
                getNextStep().execute(DeviceListQueryTask.this.devIds);
            }
        });
        // STATE_DONE here means the next step will be started later from the callback.
        return TransferStep.STATE_DONE;
    }


    @Override
    public void onCleanup() {

    }
}
