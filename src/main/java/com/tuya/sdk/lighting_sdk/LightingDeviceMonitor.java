/*
 * Listens for device update events and passes the online state of devices in one area to a
 * listener, but only for Wi-Fi, Zigbee and SIG Mesh devices. The constructor registers with the
 * SDK event bus and with EventDispatcher, and destroy removes both registrations. Until destroy is
 * called, events keep reaching the monitor. As a ValueStore it ignores putBoolean. It forwards a
 * putLong only when the value equals its own area id.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.event.DevUpdateEvent;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

    public class LightingDeviceMonitor implements DevUpdateEvent, ValueStore {

    public final long areaId;

    public static final String LOG_TAG = "LightingDeviceMonitor";

    /**
     * Codes returned by getDeviceType. Both 0 (no device) and TYPE_OTHER are dropped by
     * onEventMainThread, so only codes 1 to 5 reach the listener.
     */
    public static final int TYPE_WIFI = 1;

    public static final int TYPE_ZIGBEE_WIFI = 2;

    public static final int TYPE_ZIGBEE_SUB = 3;

    public static final int TYPE_SIGMESH_WIFI = 4;

    public static final int TYPE_SIGMESH = 5;

    public static final int TYPE_OTHER = 6;

    public ValueStore listener;

    public LightingDeviceMonitor(long areaId) {
        this.areaId = areaId;
        TuyaSdk.getEventBus().register(this);
        EventDispatcher.getInstance().addListener(this);
    }

    /**
     * The checks run in a fixed order and the first match wins. So a device that reports both
     * isSigMeshWifi and isSigMesh gets TYPE_SIGMESH_WIFI, never TYPE_SIGMESH.
     */
    private int getDeviceType(DeviceBean deviceBean) {
        if (deviceBean == null) {
            return 0;
        }
        if (deviceBean.isWifiDevice()) {
            return TYPE_WIFI;
        }
        if (deviceBean.isZigBeeWifi()) {
            return TYPE_ZIGBEE_WIFI;
        }
        if (deviceBean.isZigBeeSubDev()) {
            return TYPE_ZIGBEE_SUB;
        }
        if (deviceBean.isSigMeshWifi()) {
            return TYPE_SIGMESH_WIFI;
        }
        if (deviceBean.isSigMesh() && !deviceBean.isSigMeshWifi()) {
            return TYPE_SIGMESH;
        }
        return TYPE_OTHER;
    }

    public void setListener(ValueStore listener) {
        this.listener = listener;
    }

    @Override
    public void onEventMainThread(DevUpdateEventModel o) {
        // The event carries only a device id; the current DeviceBean, including its area and
        // online flag, comes from the device plugin's cache.
        DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).
                getSyteNoDeviceInstance().getDev(o.getDevId());
        if (deviceBean == null) {
            L.e(LOG_TAG, "device is null");
            return;
        }
        // Devices in other areas are ignored, so one monitor serves exactly the area it was built
        // for.
        if (deviceBean.getAreaId() != areaId) {
            return;
        }
        int type = getDeviceType(deviceBean);
        if (type == 0 || type == TYPE_OTHER) {
            return;
        }
        L.d(LOG_TAG, "areaId:" + areaId + "devId:" + o.getDevId() + " isonline:" + deviceBean.getIsOnline());
        if (listener != null) {
            listener.putBoolean(o.getDevId(), deviceBean.getIsOnline());
        }
    }

    public void destroy() {
        TuyaSdk.getEventBus().unregister(this);
        EventDispatcher.getInstance().removeListener(this);
    }

    @Override
    public void putBoolean(String devId, boolean level) {

    }

    @Override
    public void putLong(String devId, long level) {
        // The value is compared with the area id. For example, with areaId 12, putLong("d1", 12)
        // is passed on and putLong("d1", 13) is dropped.
        if (level == areaId && listener != null) {
            listener.putLong(devId,level);
        }
    }
}
