/*
 * Serves the device side through two kinds of members. No-argument getters return the cache
 * managers, the server, the device list manager and the home data manager. Factories build device
 * and gateway objects from a devId string, and group and Zigbee group objects from a long group
 * id. newTuyaDeviceDataCacheManager is the one cache accessor with a new prefix, and getDevModel
 * is the only member that also needs the Application.
 */
package com.tuya.smart.interior.api;

import android.app.Application;

import com.tuya.smart.android.mqtt.ITuyaMqttChannel;
import com.tuya.smart.home.sdk.api.IDevModel;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.interior.device.ITuyaDevListCacheManager;
import com.tuya.smart.interior.device.ITuyaDeviceDataCacheManager;
import com.tuya.smart.interior.device.ITuyaProductCacheManager;
import com.tuya.smart.interior.device.ITuyaSigMeshDevListCacheManager;
import com.tuya.smart.sdk.api.IDeviceCache;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.api.ITuyaGateway;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.api.ITuyaServer;
import com.tuya.smart.sdk.api.ITuyaZigbeeGroup;

/**
 * The device plugin: the home's device data, device and group instances, the MQTT channel.
 */
public interface ITuyaDevicePlugin {
    ITuyaHomeDataManager getDataInstance();

    IDeviceCache getDeviceCacheManager();

    ITuyaDevListCacheManager getDevListCacheManager();

    ITuyaProductCacheManager getTuyaProductCacheManger();

    ITuyaSigMeshDevListCacheManager getTuyaSigMeshDevListCacheManager();

    ITuyaDeviceDataCacheManager newTuyaDeviceDataCacheManager();

    ITuyaMqttChannel getMqttChannelInstance();

    ITuyaServer getServerInstance();

    /**
     * Returns the ITuyaDeviceListManager, whose methods fill device and product lists, register
     * MQTT protocol listeners and start the hardware and server services.
     */
    ITuyaDeviceListManager getSyteNoDeviceInstance();

    ITuyaDevice newDeviceInstance(String devId);

    ITuyaDevice newWiFiDeviceInstance(String devId);

    ITuyaGateway newGatewayInstance(String devId);

    ITuyaGroup newGroupInstance(long groupId);

    ITuyaZigbeeGroup newZigbeeGroupInstance(long groupId);

    IDevModel getDevModel(Application application, String devId);

    void onDestroy();
}
