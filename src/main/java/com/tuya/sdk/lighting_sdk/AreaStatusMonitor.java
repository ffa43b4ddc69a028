/*
 * Collects area and device status changes and republishes them to two listener lists. Area dp
 * updates arrive through the IAreaListener registration with an area module from the group plugin,
 * and device online changes arrive from the SDK event bus. Device counts come in through the
 * ValueStore putLong hook, and the object also adds itself to EventDispatcher. The constructor
 * subscribes to all of these, so release must be called to undo them and destroy the area module.
 * Area dps are stored in DpsMapper before listeners receive the derived power and switch values.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.interior.event.DevUpdateEvent;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.lighting.sdk.api.IAreaDeviceStatusListener;
import com.tuya.smart.lighting.sdk.api.IAreaStatusChangedListener;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.enums.AreaType;
import com.tuya.smart.lighting.sdk.enums.DpFuncName;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.api.area.IAreaListener;
import com.tuya.smart.sdk.api.area.ITuyaAreaModule;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AreaStatusMonitor implements IAreaListener, DevUpdateEvent, ValueStore {
    public static final String TAG = "TuyaAreaStatusMonitor";
    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is running.
     */
    public final CopyOnWriteArrayList<IAreaStatusChangedListener> areaStatusListeners;
    public final CopyOnWriteArrayList<IAreaDeviceStatusListener> deviceStatusListeners;
    public ITuyaAreaModule areaModule;



    public AreaStatusMonitor() {
        TuyaSdk.getEventBus().register(this);
        ITuyaGroupPlugin groupPlugin = PluginManager.service(ITuyaGroupPlugin.class);
        if (groupPlugin != null) {
            areaModule = groupPlugin.newAreaModuleInstance();
            areaModule.registerAreaListener(this);
        }
        areaStatusListeners = new CopyOnWriteArrayList<>();
        deviceStatusListeners = new CopyOnWriteArrayList<>();
        EventDispatcher.getInstance().addListener(this);
    }

    /**
     * Scans the cached areas and returns the last one of the given type, since the loop does not
     * stop at a match. It returns null if none matches or the cache returns null.
     */
    private AreaBean findAreaByType(AreaType type) {
        AreaBean bean = null;
        List<AreaBean> areaBeans;
        if ((areaBeans = AreaCache.getInstance().getAll()) != null) {
            for (AreaBean areaBean : areaBeans) {
                if (areaBean.getAreaType().equals(type)) {
                    bean = areaBean;
                }
            }
        }
        return bean;
    }
    /**
     * @param listener 用于注册areaStatus监听器
     */
    public void addAreaStatusListener(IAreaStatusChangedListener listener) {
        if (!areaStatusListeners.contains(listener)) {
            areaStatusListeners.add(listener);
        }
    }

    /**
     * 移除监听器
     */
    public void removeAreaStatusListener(IAreaStatusChangedListener listener) {
        if (listener == null || areaStatusListeners == null) {
            return;
        }
        // The loop walks a snapshot, so removing inside it is allowed; equals decides the match.
        for (IAreaStatusChangedListener areaStatusListener : areaStatusListeners) {
            if (areaStatusListener.equals(listener)) {
                areaStatusListeners.remove(listener);
            }
        }
    }

    public void addAreaDeviceStatusListener(IAreaDeviceStatusListener deviceStatusListener) {
        if (!deviceStatusListeners.contains(deviceStatusListener)) {
            deviceStatusListeners.add(deviceStatusListener);
        }
    }

    public void removeAreaDeviceStatusListener(IAreaDeviceStatusListener deviceStatusListener) {
        if (deviceStatusListener == null || deviceStatusListeners == null) {
            return;
        }
        for (IAreaDeviceStatusListener listener : deviceStatusListeners) {
            if (listener.equals(deviceStatusListener)) {
                deviceStatusListeners.remove(listener);
            }
        }
    }

    @Override
    public void onDpUpdate(long areaId, String dps) {
        AreaBean areaBean = AreaCache.getInstance().get(areaId);
        if (areaBean == null) {
            L.e(TAG, "area id not exist in cache .areaID:" + areaId);
            return;
        }
        L.d(TAG,"fore dps:"+dps);
        //防御性检查：监听器列表为空则终止调用
        if (areaStatusListeners == null) return;
        L.d(TAG,"back dps:"+dps);
        // The dps must be stored before the two reads below, which fetch the area's power and
        // switch values from DpsMapper. switchStatus is true only for the exact string "true", and
        // any other value, including null, gives false.
        DpsMapper.updateAreaDps(areaId, dps);
        String currentPower = DpsMapper.getAreaDpValue(DpFuncName.POWER,areaId);
        boolean switchStatus = "true".equals(DpsMapper.getAreaDpValue(DpFuncName.SWITCH,areaId));
        // Each listener gets three calls in a fixed order: the raw dps, then power, then switch.
        for (IAreaStatusChangedListener listener : areaStatusListeners) {
            listener.onDpUpdate(areaId,dps);
            listener.onAreaPowerUpdate(areaId,currentPower);
            listener.onAreaSwitchUpdate(areaId,switchStatus);
        }
    }


    @Override
    public void putBoolean(String key, boolean value) {

    }

    /**
     * The key is passed on as the area id and the value as the device count; with no listeners,
     * nothing happens.
     */
    @Override
    public void putLong(String areaId, long deviceCount) {

        if (deviceStatusListeners == null || deviceStatusListeners.size() == 0) {
            return;
        }
        for (IAreaDeviceStatusListener listener : deviceStatusListeners) {
            listener.onDeviceNumberChanged(areaId, deviceCount);
        }
    }

    /**
     * 设备在线状态改变的事件通知
     */
    @Override
    public void onEventMainThread(DevUpdateEventModel devUpdateEventModel) {
        // Only events for devices known to the device list manager are forwarded.
        ITuyaDeviceListManager tuyaDeviceListManager = PluginManager.service(ITuyaDeviceListManager.class);
        DeviceBean deviceBean = tuyaDeviceListManager.getDev(devUpdateEventModel.getDevId());
        if (deviceBean == null) {
            L.e(TAG, "device is null");
            return;
        }
        if (deviceStatusListeners == null) {
            return;
        }

        for (IAreaDeviceStatusListener listener : deviceStatusListeners) {
            // Listeners get null as the first argument and the cached area for the device's area
            // id as the second, which is itself null when that area is not cached.
            listener.onDeviceInAreaStatus(null, AreaCache.getInstance().get(deviceBean.getAreaId()));
        }
        L.d(TAG, "areaId:" + deviceBean.getAreaId() + "devId:" + devUpdateEventModel.getDevId() + " isonline:" + deviceBean.getIsOnline());
    }

    /**
     * Undoes everything the constructor set up: it leaves the event bus, stops listening to the
     * area module, empties both listener lists and leaves EventDispatcher. The area module is
     * destroyed last, after its listener has been removed.
     */
    public void release() {
        L.e(TAG, "onDestroy()");
        TuyaSdk.getEventBus().unregister(this);
        // areaModule is null when no group plugin existed at construction.
        if (areaModule != null) {
            areaModule.unRegisterAreaListener(this);
        }
        areaStatusListeners.clear();
        deviceStatusListeners.clear();
        EventDispatcher.getInstance().removeListener(this);
        if (areaModule != null) {
            areaModule.onDestroy();
        }
    }


}
