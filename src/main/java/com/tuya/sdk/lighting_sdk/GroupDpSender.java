/*
 * Sends one data-point command to a single group over SIG mesh multicast and counts the outcomes
 * in two shared counters. send stores the callback and runs the mesh path. Each failed
 * precondition records one error and returns. Otherwise the JSON of dp codes is converted into the
 * product's id form and multicast, with a MeshFallbackCallback attached. That callback either
 * counts the success or republishes over local Zigbee through ZigbeeResultCallback, which records
 * the final result back here via recordSuccess or recordError.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.standard.DpConverterUtil;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

public class GroupDpSender {

    public static final String EMPTY = "";

    public final ITuyaBlueMeshPlugin blueMeshPlugin;
    public final ITuyaDevicePlugin devicePlugin;

    /**
     * Caches the mesh device handle per group id, so repeated sends to the same group reuse one
     * instance.
     */
    public final LongSparseArray<Object> devices;
    public GroupBean group;

    public LinkedList<CallbackRequest> pendingQueue;
    public IResultCallback callback;

    /**
     * Shared tallies: recordSuccess and recordError bump them, and MeshFallbackCallback bumps
     * successCount directly through getSuccessCount.
     */
    public volatile AtomicInteger successCount;
    public volatile AtomicInteger errorCount;

    public GroupDpSender(GroupBean group) {
        this.group = group;
        blueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        devices = new LongSparseArray();

        pendingQueue = new LinkedList<>();
        successCount = new AtomicInteger();
        errorCount = new AtomicInteger();
    }

    /**
     * These static accessors let MeshFallbackCallback and ZigbeeResultCallback reach the sender's
     * group, plugin and counter.
     */
    public static GroupBean getGroup(GroupDpSender sender) {
        return sender.group;
    }

    public static ITuyaDevicePlugin getDevicePlugin(GroupDpSender sender) {
        return sender.devicePlugin;
    }

    public static AtomicInteger getSuccessCount(GroupDpSender sender) {
        return sender.successCount;
    }

    /**
     * The outcome arrives later through MeshFallbackCallback rather than as a return value.
     */
    public void send(String dps, final IResultCallback callback){
        this.callback = callback;
        sendMeshMulticast(dps);
    }

    /**
     * The checks run in order: plugin, group, mesh id, then converted dps. The first one that
     * fails records a single "40000" error and stops the send.
     */
    private void sendMeshMulticast(String dps) {
        if (blueMeshPlugin == null) {
            L.e(EMPTY,"mBlueMeshPlugin =null");
            recordError("40000", "mBlueMeshPlugin =null");
            return;
        }
        if (group == null) {
            L.e(EMPTY,"mesh  group is null");
            recordError("40000", "mesh  group is null");
            return;
        }

        if(TextUtils.isEmpty(group.getMeshId())){
            L.e(EMPTY,"mesh id = null");
            recordError("40000", "mesh id = null");
            return;
        }
        String convertDps = convertDps(group,dps);
        L.d(EMPTY,"dps:" + convertDps+"  dpCode:"+dps);
        if (TextUtils.isEmpty(convertDps)) {
            L.e(EMPTY,"dps is empty");
            recordError("40000", "dps is empty");
            return;
        }
        ITuyaBlueMeshDevice groupMeshDevice;
        if (devices.get(group.getId()) == null) {
            groupMeshDevice = blueMeshPlugin.newSigMeshDeviceInstance(group.getMeshId());
            devices.put(group.getId(), groupMeshDevice);
        }else{
            groupMeshDevice = (ITuyaBlueMeshDevice)devices.get(group.getId());
        }
        // The converted (id form) dps is handed to the callback, so the Zigbee fallback sends the
        // same payload without converting it again.
        groupMeshDevice.localMulticastDps(group.getLocalId(),group.getCategory(), convertDps,
                new MeshFallbackCallback(this, convertDps));
    }

    /**
     * Returns the empty string when the product is not in the cache, which the caller treats as a
     * failure. Otherwise it parses the JSON object into a map, maps its codes through DpsMapper,
     * and converts codes to ids for the group's product id.
     */
    private String convertDps(GroupBean groupBean, String dpCode) {
        ProductBean productBean = devicePlugin.getTuyaProductCacheManger().getProductBean(groupBean.getProductId());
        if (productBean == null) {
            L.e(EMPTY,"product is null");
            return EMPTY;
        }
        HashMap dps = JSON.parseObject(dpCode,new TypeReference<HashMap<String,Object>>(){});
        dps = DpsMapper.convertDpCodes(productBean,dps);
        String convertDps = DpConverterUtil.convertCodes2IdsByPid(groupBean.getProductId(),dps);
        L.i(EMPTY,"dsp:" + convertDps);
        return convertDps;
    }

    /**
     * Only the message is logged; errorCode is not kept.
     */
    public void recordError(String errorCode, String message) {
        L.e(EMPTY,"send error " + message);
        errorCount.getAndIncrement();
    }

    public void recordSuccess() {
        L.d(EMPTY,"send success");
        successCount.getAndIncrement();
    }

}
