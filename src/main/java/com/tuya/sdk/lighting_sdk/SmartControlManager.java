/*
 * Publishes a dp command to every group of one area and queues the requests so that only the head
 * request is in flight. dispatchNext sends the head to each group by type: Wi-Fi groups over a
 * group publish, Zigbee groups through a local connection first, and mesh groups by multicast
 * first with an internet group publish as fallback. Each group's final outcome lands in onError or
 * onSuccess, which update shared counters. notifyProgress then reports to the caller, and
 * advanceQueue removes the head once results for all groupCount groups are in and dispatches the
 * next request. The devices map caches one handle per group id, of whichever kind was last used.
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
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.lighting.sdk.api.IAreaControlManager;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaGroup;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SmartControlManager extends GroupOperationCallback implements IAreaControlManager, IResultCallback {

    public static final String TAG = "SmartControlManager";

    /**
     * The number of results the head request waits for. It is set to the area's group count, or to
     * 1 when the area or its groups are missing, so that the single error finishes the request.
     */
    public int groupCount = 0;
    public long id;
    public final long areaId;
    /**
     * The head stays queued until all its groups have reported, so an empty queue means nothing is
     * in flight.
     */
    public final LinkedList<CallbackRequest> pendingQueue;
    public final IAreaControlManager areaManager;
    /**
     * Maps group id to an ITuyaGroup, an ITuyaBlueMeshDevice or a LocalControlManager. Because a
     * group's entry can change kind between paths, callers check instanceof before reusing it.
     */
    public final LongSparseArray<Object> devices;
    public final ITuyaDevicePlugin devicePlugin;
    public final ITuyaBlueMeshPlugin blueMeshPlugin;
    public final ITuyaHomePlugin homePlugin;
    public IResultCallback currentCallback;

    /**
     * These counters are not tagged by request, so any result counts toward whichever request is
     * at the head; advanceQueue zeroes them between requests.
     */
    public volatile AtomicInteger successCount;
    public volatile AtomicInteger errorCount;

    public SmartControlManager(long id, long areaId) {
        this.areaId = areaId;
        this.id = id;
        pendingQueue = new LinkedList<>();
        areaManager = new CloudAreaControlManager(id, areaId);
        devices = new LongSparseArray();
        devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        blueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        successCount = new AtomicInteger();
        errorCount = new AtomicInteger();
    }

    /**
     * A request is dispatched at once only if nothing was pending. For example, if A and B are
     * published back to back, A is sent and B waits until A's results reach groupCount, when
     * advanceQueue removes A and dispatches B.
     */
    @Override
    public synchronized void publish(String dps, IResultCallback callback) {
        if (pendingQueue.isEmpty()) {
            pendingQueue.add(new CallbackRequest(dps, callback, false));
            dispatchNext();
        } else {
            pendingQueue.add(new CallbackRequest(dps, callback, false));
        }
    }

    private void dispatchNext() {
        if (pendingQueue.isEmpty()) {
            return;
        }
        // The head is only read here, not removed; advanceQueue removes it after all its results
        // arrive.
        CallbackRequest request = pendingQueue.element();
        currentCallback = request.callback;
        AreaBean bean = homePlugin.getRelationInstance().getAreaBeanByAreaId(areaId);
        // If the area bean is missing, the head is reported as a single failed group.
        if (bean == null) {
            L.e(TAG, "areabean = null");
            groupCount = 1;
            onError("40000", "areabean = null");
            return;
        }
        List<GroupBean> allGroups = AreaGroupCollector.collectAreaGroups(bean);
        if (allGroups == null || allGroups.size() == 0) {
            L.e(TAG, "group size is 0");
            // With no groups, the request counts as a single failed group.
            groupCount = 1;
            onError("40000", "There's no group in this area");
            return;
        }
        // Set before the loop, because results reported synchronously inside the loop are compared
        // against this count.
        groupCount = allGroups.size();
        // group type: 0 wifi, 2 zigbee, 1 mesh
        for (GroupBean groupBean : allGroups) {
            if (groupBean.getType() == 0) {
                publishWifiGroup(groupBean.getId(), request.key);
            } else if (groupBean.getType() == 2) {
                onGroupSuccess(groupBean, request.key);
            } else if (groupBean.getType() == 1) {
                onGroupFailure(groupBean, request.key);
            } else {
                // An unknown type counts as one failed group toward groupCount.
                onError("40000", "Unsupported group type");
            }
        }
    }

    /**
     * Publishes over the internet mode. A new group instance is made when nothing is cached or the
     * cached entry is a LocalControlManager, and it replaces that entry. It takes dp codes and
     * converts them itself, so callers pass unconverted dps.
     */
    private void publishZigbeeGroup(GroupBean groupBean, String dps) {
        if (devicePlugin == null) {
            L.e(TAG, "mDeviceService == null");
            onError("40000", "zigbeeControl mDeviceService == null");
            return;
        }
        if (groupBean == null) {
            L.e(TAG, "zigbee groupbean is null");
            onError("40000", "zigbee groupbean is null");
            return;
        }
        String convertDps = convertDps(groupBean, dps);
        if (TextUtils.isEmpty(convertDps)) {
            L.e(TAG, "dps is empty");
            onError("40000", "zigbee dps is empty groupId:" + groupBean.getId());
            return;
        }
        ITuyaGroup iTuyaGroup;
        if (devices.get(groupBean.getId()) == null || (devices.get(groupBean.getId()) != null && (devices.get(groupBean.getId()) instanceof LocalControlManager))) {
            iTuyaGroup = devicePlugin.newGroupInstance(groupBean.getId());
            if (iTuyaGroup == null) {
                L.e(TAG, "iTuyaGroup == null");
                onError("40000", "iTuyaGroup == null");
                return;
            }
            iTuyaGroup.publishDps(convertDps, TYDevicePublishModeEnum.TYDevicePublishModeInternet, this);
            devices.put(groupBean.getId(), iTuyaGroup);
        } else {
            iTuyaGroup = (ITuyaGroup) devices.get(groupBean.getId());
            iTuyaGroup.publishDps(convertDps, TYDevicePublishModeEnum.TYDevicePublishModeInternet, this);
        }
    }

    /**
     * Looks the group up again by id from the device data instance and publishes with the default
     * mode, caching the group handle on first use.
     */
    private void publishWifiGroup(long groupId, String dps) {
        GroupBean groupBean = devicePlugin.getDataInstance().getGroupBean(groupId);
        if (groupBean == null) {
            L.e(TAG, "groupbean is null");
            onError("40000", "wifi groupbean is null, groupId:" + groupId);
            return;
        }
        String convertDps = convertDps(groupBean, dps);
        if (TextUtils.isEmpty(convertDps)) {
            L.e(TAG, "dps is empty");
            onError("40000", "wifi dps is empty groupId:" + groupBean.getId());
            return;
        }
        ITuyaGroup groupDevice;
        if (devices.get(groupId) == null) {
            groupDevice = devicePlugin.newGroupInstance(groupId);
            if (groupDevice == null) {
                L.e(TAG, "iTuyaGroup = null");
                onError("40000", "iTuyaGroup == null");
                return;
            }
            groupDevice.publishDps(convertDps, this);
            devices.put(groupId, groupDevice);
        } else {
            groupDevice = (ITuyaGroup) devices.get(groupId);
            groupDevice.publishDps(convertDps, this);
        }
    }

    /**
     * Returns an empty string when the product is not cached; otherwise it maps codes through
     * DpsMapper and converts them to the id form for the product.
     */
    private String convertDps(GroupBean groupBean, String dpCode) {
        ProductBean productBean = devicePlugin.getTuyaProductCacheManger().getProductBean(groupBean.getProductId());
        if (productBean == null) {
            L.e(TAG, "product is null");
            return "";
        }
        HashMap dps = JSON.parseObject(dpCode,new TypeReference<HashMap<String,Object>>(){});
        dps = DpsMapper.convertDpCodes(productBean,dps);
        String convertDps = DpConverterUtil.convertCodes2IdsByPid(groupBean.getProductId(),dps);
        L.i(TAG,"dsp:" + convertDps);
        return convertDps;
    }

    /**
     * This and onSuccess receive every group's final outcome, since this object is the callback
     * given to each publishDps call. Each one bumps a counter and re-evaluates progress.
     */
    @Override
    public void onError(String errorCode, String errorMsg) {
        L.d(TAG, "error:" + errorMsg + "  code:" + errorCode);
        errorCount.getAndIncrement();
        notifyProgress();
    }

    @Override
    public void onSuccess() {
        successCount.getAndIncrement();
        notifyProgress();
    }



    /**
     * The head's enabled flag marks that success was already reported, so later successes for the
     * same request do not call back again. Example with 3 groups reporting error, success,
     * success: the first error gives 1 < 3 and no callback; the first success calls onSuccess and
     * sets the flag; the second is skipped. If all 3 fail, the third error makes errorCount 3 >= 3
     * and onError is sent.
     */
    private void notifyProgress() {
        // 只要存在成功的，那么认为本次为成功
        if (successCount.intValue() > 0) {
            // 检查队列长度，为0代表之前的都结束了
            if(pendingQueue.isEmpty()) {
                if (currentCallback != null) {
                    currentCallback.onSuccess();
                }
                // 队列不为0，那么检查头节点
            }else{
                // 头结点没有被完成，提交返回
                CallbackRequest head = pendingQueue.element();
                if(currentCallback != null && !head.enabled){
                    currentCallback.onSuccess();
                    head.setEnabled(true);
                }
            }
        }else{
            // 检查所有错误，只有都失败后才公告
            if(errorCount.intValue() >= groupCount) {
                if (currentCallback != null) {
                    currentCallback.onError("40000","");
                }
            }
        }
        advanceQueue();
    }

    /**
     * The counters are zeroed before the head is removed, so the next dispatched request starts
     * counting from zero.
     */
    private void advanceQueue() {
        // 检查当前所有的已经决出结果的
        if(successCount.intValue() + errorCount.intValue() >= groupCount) {
            successCount.set(0);
            errorCount.set(0);
            pendingQueue.poll();
            if(!pendingQueue.isEmpty()){
                dispatchNext();
            }
        }
    }

    /**
     * Mesh path. Each failed precondition counts as one group error. The cached entry is replaced
     * with a fresh mesh device whenever it is not already one.
     */
    @Override
    public void onGroupFailure(GroupBean bean, String dpCode) {
        if (blueMeshPlugin == null) {
            L.e(TAG, "mBlueMeshPlugin =null");
            onError("40000", "mBlueMeshPlugin =null");
            return;
        }
        if (bean == null) {
            L.e(TAG, "mesh  group is null");
            onError("40000", "mesh  group is null");
            return;
        }

        if (TextUtils.isEmpty(bean.getMeshId())) {
            L.e(TAG, "mesh id = null");
            onError("40000", "mesh id = null");
            return;
        }

        final String dps = convertDps(bean, dpCode);
        L.d(TAG, "dps:" + dps + "  dpCode:" + dpCode);
        if (TextUtils.isEmpty(dps)) {
            L.e(TAG, "dps is empty");
            onError("40000", "meshControl dps is empty , groupId:" + bean.getId());
            return;
        }
        ITuyaBlueMeshDevice bluetoothMeshDevice;
        if (!(devices.get(bean.getId()) instanceof ITuyaBlueMeshDevice)) {
            bluetoothMeshDevice = blueMeshPlugin.newSigMeshDeviceInstance(bean.getMeshId());
            devices.put(bean.getId(), bluetoothMeshDevice);
        }else{
            bluetoothMeshDevice = (ITuyaBlueMeshDevice) devices.get(bean.getId());
        }
        bluetoothMeshDevice.localMulticastDps(bean.getLocalId(),bean.getCategory(), dps, new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                // The mesh handle is dropped so the lookup below creates an ITuyaGroup instead of
                // casting the mesh device.
                if (devices.get(bean.getId()) != null && (devices.get(bean.getId()) instanceof ITuyaBlueMeshDevice)) {
                    devices.remove(bean.getId());
                }
                ITuyaGroup iTuyaGroup;
                if (devices.get(bean.getId()) == null) {
                    iTuyaGroup = devicePlugin.newGroupInstance(bean.getId());
                    devices.put(bean.getId(), iTuyaGroup);
                } else {
                    iTuyaGroup = (ITuyaGroup) devices.get(bean.getId());
                }
                if (iTuyaGroup == null) {
                    L.e(TAG, "iTuyaGroup == null");
                    SmartControlManager.this.onError("40000", "iTuyaGroup == null");
                    return;
                }
                // With this object as the callback, the group's final outcome comes from the
                // internet publish, not from the failed multicast.
                iTuyaGroup.publishDps(dps, TYDevicePublishModeEnum.TYDevicePublishModeInternet, SmartControlManager.this);
            }

            @Override
            public void onSuccess() {
                //本地成功
                successCount.getAndIncrement();
                notifyProgress();
            }
        });
    }

    /**
     * Zigbee path. A group is tried locally only when its mesh id is among LocalConnectManager's
     * connected ids; otherwise it goes straight to the internet group publish.
     */
    @Override
    public void onGroupSuccess(final GroupBean bean, final String dps) {
        if (LocalConnectManager.getInstance().getConnectedDevIds().contains(bean.getMeshId())) {
            LocalControlManager localControlManager;
            if (!(devices.get(bean.getId()) instanceof LocalControlManager)) {
                localControlManager = new LocalControlManager(bean.getMeshId(), bean.getId());
                devices.put(bean.getId(), localControlManager);
            }else{
                localControlManager = (LocalControlManager) devices.get(bean.getId());
            }
            localControlManager.publish(dps, new IResultCallback() {
                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (devices.get(bean.getId()) != null && (devices.get(bean.getId()) instanceof LocalControlManager)) {
                        devices.remove(bean.getId());
                    }
                    // On a local failure the LocalControlManager entry is removed, so
                    // publishZigbeeGroup creates a group instance. The raw dp codes are passed
                    // because that method converts them.
                    publishZigbeeGroup(bean, dps);
                }

                @Override
                public void onSuccess() {
                    //本地成功
                    successCount.getAndIncrement();
                    notifyProgress();
                }
            });

        } else {
            publishZigbeeGroup(bean, dps);
        }
    }

    /**
     * Every cached device kind is destroyed before the maps are cleared. The counters are reset,
     * so a result arriving after this point is only counted.
     */
    @Override
    public void onDestroy() {
        for (int i = 0; i < devices.size(); i++) {
            Object o = devices.valueAt(i);
            if (o instanceof ITuyaGroup) {
                ((ITuyaGroup) o).onDestroy();
            } else if (o instanceof ITuyaBlueMeshDevice) {
                ((ITuyaBlueMeshDevice) o).onDestroy();
            } else if (o instanceof LocalControlManager) {
                ((LocalControlManager) o).onDestroy();
            }
        }
        pendingQueue.clear();
        devices.clear();
        currentCallback = null;
        areaManager.onDestroy();
        successCount = new AtomicInteger();
        errorCount = new AtomicInteger();
    }
}
