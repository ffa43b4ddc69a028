/*
 * Serves as the device component's entry point. Its getters hand back objects reached through
 * getInstance() on the device data manager, the Sig Mesh list cache or the MQTT channel, so
 * callers asking for different interfaces reach the same state. The factory methods build a new
 * device, gateway, group or Zigbee group object on each call, and newDeviceInstance picks the
 * device class from the cached DeviceBean. The receiver set up in init restarts the MQTT channel
 * before it posts the network event.
 */
package com.tuya.sdk.device;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tuya.sdk.ble.core.TuyaBleDevice;
import com.tuya.sdk.ble.core.TuyaWiFiBleDevice;
import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.mqtt.TuyaMqttChannel;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.mqtt.ITuyaMqttChannel;
import com.tuya.smart.home.sdk.api.IDevModel;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.interior.device.ITuyaDevListCacheManager;
import com.tuya.smart.interior.device.ITuyaDeviceDataCacheManager;
import com.tuya.smart.interior.device.ITuyaProductCacheManager;
import com.tuya.smart.interior.device.ITuyaSigMeshDevListCacheManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDeviceCache;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.api.ITuyaGateway;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.api.ITuyaServer;
import com.tuya.smart.sdk.api.ITuyaZigbeeGroup;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

/**
 * The device plugin: the homes' device data and cache, device, group and gateway instances, and
 * the MQTT channel.
 */
public class TuyaDevicePlugin extends AbstractComponentService implements ITuyaDevicePlugin {

    /**
     * Tells the event bus each change of the phone's network (NetWorkStatusEventModel), which the
     * device instances, the LAN and BLE layers and pairing hear; a network that comes back
     * reconnects the MQTT channel.
     */
    @Override
    public void init(Application application) {
        // Each call of init registers one more receiver on the application, so a second call would
        // post every network change twice.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean available = NetworkUtil.isNetworkAvailable(context);
                if (available) {
                    // The channel is asked to start before the event is posted, so listeners hear
                    // the event after the reconnect has begun; a lost network only posts the
                    // event.
                    TuyaMqttChannel.getInstance().start();
                }
                // The event is posted both when the network comes up and when it goes down,
                // carrying the availability flag.
                TuyaSdk.getEventBus().post(new NetWorkStatusEventModel(available));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void dependencies() {
        // Declares the MQTT plugin as a dependency of this component.
        dependsOn(ITuyaMqttPlugin.class);
    }

    @Override
    public ITuyaHomeDataManager getDataInstance() {
        return TuyaDeviceDataManager.getInstance();
    }

    @Override
    public IDeviceCache getDeviceCacheManager() {
        // Returns the manager's cache object rather than the manager itself.
        return TuyaDeviceDataManager.getInstance().getCache();
    }

    @Override
    public ITuyaDevListCacheManager getDevListCacheManager() {
        return TuyaDeviceDataManager.getInstance();
    }

    @Override
    public ITuyaProductCacheManager getTuyaProductCacheManger() {
        return TuyaDeviceDataManager.getInstance();
    }

    @Override
    public ITuyaSigMeshDevListCacheManager getTuyaSigMeshDevListCacheManager() {
        return SigMeshDevListCacheManager.getInstance();
    }

    @Override
    public ITuyaDeviceDataCacheManager newTuyaDeviceDataCacheManager() {
        // Returns the shared manager, not a new object, so every caller works on the same device
        // data.
        return TuyaDeviceDataManager.getInstance();
    }

    @Override
    public ITuyaMqttChannel getMqttChannelInstance() {
        return TuyaMqttChannel.getInstance();
    }

    @Override
    public ITuyaServer getServerInstance() {
        // The server interface is served by the same MQTT channel object as
        // getMqttChannelInstance.
        return TuyaMqttChannel.getInstance();
    }

    @Override
    public ITuyaDeviceListManager getSyteNoDeviceInstance() {
        return TuyaDeviceDataManager.getInstance();
    }

    @Override
    public ITuyaDevice newDeviceInstance(String devId) {
        // A device missing from the cache gives a null bean and falls through to a plain
        // TuyaDevice.
        DeviceBean bean = TuyaDeviceDataManager.getInstance().getDeviceBean(devId);
        // The single-BLE test comes first, so a single-BLE device gets TuyaBleDevice whatever its
        // product reports about Wi-Fi.
        if (bean != null && bean.isSingleBle()) {
            return new TuyaBleDevice(devId, bean.getUuid());
        } else if (bean != null && bean.isBluetooth() && bean.getProductBean().hasWifi()) {
            return new TuyaWiFiBleDevice(devId, bean.getUuid());
        }
        return new TuyaDevice(devId);
    }

    @Override
    public ITuyaDevice newWiFiDeviceInstance(String devId) {
        // Skips the cache lookup, so the caller always gets the Wi-Fi device class.
        return new TuyaDevice(devId);
    }

    @Override
    public ITuyaGateway newGatewayInstance(String devId) {
        return new TuyaGateway(devId);
    }

    @Override
    public ITuyaGroup newGroupInstance(long groupId) {
        return new TuyaGroup(groupId);
    }

    @Override
    public ITuyaZigbeeGroup newZigbeeGroupInstance(long groupId) {
        return new TuyaZigbeeGroup(groupId);
    }

    /**
     * The device's command sender for scenes and the BLE modules: dps by the device's own path.
     */
    @Override
    public IDevModel getDevModel(Application application, final String devId) {
        // Each call returns a new model that keeps only devId.
        return new IDevModel() {
            @Override
            public void send(String dps, IResultCallback callback) {
                TuyaDevice.publish(devId, dps, TYDevicePublishModeEnum.TYDevicePublishModeAuto, callback);
            }

            @Override
            public void sendScene(String dps, IResultCallback callback) {
                // Differs from send only in the publish mode, Internet instead of Auto.
                TuyaDevice.publish(devId, dps, TYDevicePublishModeEnum.TYDevicePublishModeInternet, callback);
            }

            // Nothing to release, as the model holds only the device id.
            @Override
            public void onDestroy() {
            }
        };
    }
}
