/*
 * Hands out the group pieces that rest on the device data manager: a fresh cloud group model per
 * call, the manager itself as the group cache, and area modules that turn device dp reports into
 * per-area updates. Each area module registers itself with the manager's dp report stream when it
 * is built and stays registered until its onDestroy, so every module handed out must be destroyed
 * to stop its reports. The group cache and the area reports both use the device data manager,
 * which is why the plugin declares the device plugin as its dependency.
 */
package com.tuya.sdk.group;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.device.TuyaDeviceDataManager;
import com.tuya.sdk.device.model.GroupModel;
import com.tuya.smart.home.sdk.api.ITuyaGroupModel;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.interior.device.ITuyaGroupCache;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.area.IAreaListener;
import com.tuya.smart.sdk.api.area.ITuyaAreaModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The group plugin: the groups' cloud model, the group cache and the areas' dp reports.
 */
public class TuyaGroupPlugin extends AbstractComponentService implements ITuyaGroupPlugin {

    @Override
    public void init(Application application) {
    }

    @Override
    public void dependencies() {
        dependsOn(ITuyaDevicePlugin.class);
    }

    @Override
    public ITuyaGroupModel newGroupModelInstance() {
        return new GroupModel();
    }

    @Override
    public ITuyaGroupCache getGroupCacheInstance() {
        return TuyaDeviceDataManager.getInstance();
    }

    /**
     * The dps that the devices of an area report, told as the area's.
     */
    @Override
    public ITuyaAreaModule newAreaModuleInstance() {
        return new AreaModule();
    }

    /**
     * Fans one device-level report stream out to any number of area listeners, translating each
     * report from the device to the area it belongs to.
     */
    static class AreaModule implements ITuyaAreaModule, TuyaDeviceDataManager.DpReportListener {
        private final List<IAreaListener> listeners = new CopyOnWriteArrayList<>();

        AreaModule() {
            // Registering in the constructor means a module receives reports from the moment it
            // exists; onDestroy is the only place that undoes it.
            TuyaDeviceDataManager.getInstance().registerDpReportListener(this);
        }

        @Override
        public void onDpReport(String devId, Map<String, Object> dps) {
            DeviceRespBean device = TuyaDeviceDataManager.getInstance().getDevRespBean(devId);
            // Devices missing from the cache and devices with area id 0, the value used for no
            // area, are dropped, so listeners only hear about devices that belong to an area.
            if (device == null || device.areaId == 0) {
                return;
            }
            // the area's dps go by dp code (DpFuncName), a device reports them by dp id
            String codes = JSON.toJSONString(TuyaDeviceDataManager.getInstance().toDpCodes(devId, dps));
            // The list is copy-on-write, so dispatch walks a snapshot and a listener may
            // unregister itself from inside onDpUpdate; every listener receives the same JSON
            // string.
            for (IAreaListener listener : listeners) {
                listener.onDpUpdate(device.areaId, codes);
            }
        }

        @Override
        public void registerAreaListener(IAreaListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unRegisterAreaListener(IAreaListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onDestroy() {
            listeners.clear();
            TuyaDeviceDataManager.getInstance().unRegisterDpReportListener(this);
        }
    }
}
