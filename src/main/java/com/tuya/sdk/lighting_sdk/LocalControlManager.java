/*
 * Sends a data-point command to a lighting area's groups, or to a single group, over local Zigbee
 * or mesh links, and folds the per-group results into one callback per publish request. The
 * (homeId, areaId) constructor selects area mode and the (cacheKey, groupId) constructor selects
 * single-group mode; later branches choose the mode by whether cacheKey is empty. Requests wait in
 * pendingQueue, and the head stays queued while its groups report back through onError, onSuccess
 * or finishSend, each of which bumps the shared counters. Once successes plus failures reach
 * expectedCount, advanceQueue drops the head and dispatches the next request, so only one request
 * is in flight at a time.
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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own IResultCallback so each group send reports into the shared counters, and as a
 * ValueStore so connectArea can report gateway results through putBoolean.
 */
public class LocalControlManager extends GroupOperationCallback implements IAreaControlManager, IResultCallback, ValueStore {

    public static final String TAG = "LocalControlManager";

    public final ITuyaBlueMeshPlugin blueMeshPlugin;
    public final ITuyaDevicePlugin devicePlugin;
    public final ITuyaHomePlugin homePlugin;
    /**
     * Holds both ITuyaGroup and ITuyaBlueMeshDevice handles keyed by group id; they are reused
     * across requests and destroyed only in onDestroy.
     */
    public final LongSparseArray<Object> groupObjects;
    public long areaId;
    public long groupId;
    /**
     * Set only in area mode, by publish; putBoolean checks incoming keys against it.
     */
    public CopyOnWriteArrayList<String> groupIds;
    public int subscriptionId;
    public String cacheKey;
    /**
     * Number of per-group results the head request waits for; it is set before any send so the
     * counters can be compared against it.
     */
    public int expectedCount = 0;
    public long homeId = 0;

    /**
     * Keyed by mesh id and filled only for type 2 groups, so putBoolean can find the bean for a
     * reported key.
     */
    public final Map<String, GroupBean> groupBeans = new HashMap<>();

    /**
     * The head is the request in flight; it is removed only by advanceQueue, after all of its
     * results are in.
     */
    public LinkedList<PublishTask> pendingQueue;
    public IResultCallback currentCallback;
    public volatile AtomicInteger successCount;
    public volatile AtomicInteger failCount;

    public int getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * Area mode: cacheKey stays null, so every dispatch goes through dispatchAreaGroups.
     */
    public LocalControlManager(long homeIdParam, long areaIdParam) {
        this.areaId = areaIdParam;
        this.homeId = homeIdParam;
        blueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        groupObjects = new LongSparseArray();
        pendingQueue = new LinkedList<>();
        successCount = new AtomicInteger();
        failCount = new AtomicInteger();
    }

    /**
     * Single-group mode: a non-empty cacheKey routes every dispatch through dispatchGroup.
     */
    public LocalControlManager(String cacheKey, long groupId) {
        this.cacheKey = cacheKey;
        this.groupId = groupId;
        blueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        groupObjects = new LongSparseArray();
        pendingQueue = new LinkedList<>();
        successCount = new AtomicInteger();
        failCount = new AtomicInteger();
    }

    @Override
    public void publish(String dps, IResultCallback resultCallback) {
        // An empty command returns without calling resultCallback.
        if (TextUtils.isEmpty(dps)) {
            return;
        }

        if (!TextUtils.isEmpty(cacheKey)) {
            LocalConnectManager.getInstance().queueDevice(cacheKey);
            PublishTask task = new PublishTask(dps, resultCallback, false);
            // Dispatch starts only when nothing is in flight; otherwise the task waits until
            // advanceQueue reaches it.
            if (pendingQueue.isEmpty()) {
                pendingQueue.add(task);
                dispatchGroup();
            } else {
                pendingQueue.add(task);
            }
        } else {
            groupIds = LocalConnectManager.getInstance().getAreaGatewayIds(areaId);
            // Above 16 gateway ids this object is passed to connectArea as the listener, so
            // results arrive through putBoolean; at 16 or fewer no listener is passed.
            if (groupIds.size() > 16) {
                subscriptionId = LocalConnectManager.getInstance().connectArea(areaId, this);
            } else {
                subscriptionId = LocalConnectManager.getInstance().connectArea(areaId);
            }
            PublishTask task = new PublishTask(dps, resultCallback, false);
            if (pendingQueue.isEmpty()) {
                pendingQueue.add(task);
                dispatchAreaGroups();
            } else {
                pendingQueue.add(task);
            }
        }
    }

    /**
     * Sends the head request to every group in the area, picking a send path from each group's
     * type.
     */
    private void dispatchAreaGroups() {
        if (pendingQueue.isEmpty()) {
            return;
        }

        PublishTask current = pendingQueue.element();
        String currentDps = current.key;
        currentCallback = current.callback;

        AreaBean areaBean = homePlugin.getRelationInstance().getAreaBeanByAreaId(areaId);
        if (areaBean == null) {
            L.e(TAG, "mAreaId=null " + areaId);
            expectedCount = 1;
            // With expectedCount 1, this single failure makes onSendFinished call the callback's
            // onError and drop the task, so the queue moves on.
            onError("40000", "mAreaId=null");
            return;
        }

        List<GroupBean> groups = AreaGroupCollector.collectAreaGroups(areaBean);
        if (groups == null || groups.size() == 0) {
            L.e(TAG, "group size is 0");
            expectedCount = 1;
            onError("40002", "There's no group in this area");
            return;
        }

        // Set before the loop because each branch reports a result, some of them synchronously,
        // and the total must already be known. Types not matched below are reported as failures.
        expectedCount = groups.size();
        for (GroupBean bean : groups) {
            // Example: three groups of types 0, 2 and 1 give expectedCount 3; the type 0 group
            // counts as a failure at once, and the other two count when their sends finish.
            if (bean.getType() == 0) {
                onError("40000", "Wi-Fi devices do not support local control");
            } else if (bean.getType() == 2) {
                groupBeans.put(bean.getMeshId(), bean);
                // Type 2 groups go through the local Zigbee group publish; types 1 and 3 go
                // through the mesh multicast below.
                onGroupSuccess(bean, currentDps);
            } else if (bean.getType() == 1 || bean.getType() == 3) {
                onGroupFailure(bean, currentDps);
            } else {
                onError("40000", "Unsupported group type");
            }
        }
    }

    /**
     * Single-group counterpart of dispatchAreaGroups: one group, so one result completes the
     * request.
     */
    private void dispatchGroup() {
        if (pendingQueue.isEmpty()) {
            return;
        }

        PublishTask current = pendingQueue.element();
        String currentDps = current.key;
        currentCallback = current.callback;

        GroupBean bean = devicePlugin.getDataInstance().getGroupBean(groupId);
        expectedCount = 1;
        onGroupSuccess(bean, currentDps);
    }

    /**
     * Parses dpCode as a JSON object of codes to values, maps it through the group's product, and
     * converts the codes to dp ids; it returns "" when the product is not cached, and callers
     * count that as a failure.
     */
    private String buildDps(GroupBean bean, String dpCode) {
        ProductBean productBean = devicePlugin.getTuyaProductCacheManger().getProductBean(bean.getProductId());
        if (productBean == null) {
            L.e(TAG, "product is null");
            return "";
        }
        HashMap<String, Object> map = JSON.parseObject(dpCode, new TypeReference<HashMap<String, Object>>() {
        });
        Map<String, Object> dpValues = DpsMapper.convertDpCodes(productBean, map);
        String dps = DpConverterUtil.convertCodes2IdsByPid(bean.getProductId(), dpValues);
        L.i(TAG, "dsp:" + dps);
        return dps;
    }

    @Override
    public void putLong(String action, long value) {
    }

    @Override
    public void putBoolean(String pendingKey, boolean pass) {
        // Only a passing result for a known gateway key triggers a send: the group stored under
        // that key gets the head request's command.
        if (groupIds.contains(pendingKey) && pass) {
            GroupBean bean = groupBeans.get(pendingKey);
            if (bean == null) {
                L.e(TAG, "groupBean = null");
                return;
            }
            onGroupSuccess(bean, pendingQueue.element().key);
        }
    }

    /**
     * Sends over mesh multicast; every early exit counts one failure, so the request still reaches
     * expectedCount.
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

        String dps = buildDps(bean, dpCode);
        L.d(TAG, "dps:" + dps + "  dpCode:" + dpCode);
        if (TextUtils.isEmpty(dps)) {
            L.e(TAG, "dps is empty");
            onError("40000", "dps is empty");
            return;
        }

        ITuyaBlueMeshDevice iTuyaBlueMeshDevice;
        // The handle is cached under the group id and cast on reuse.
        if (groupObjects.get(bean.getId()) == null) {
            iTuyaBlueMeshDevice = blueMeshPlugin.newSigMeshDeviceInstance(bean.getMeshId());
            groupObjects.put(bean.getId(), iTuyaBlueMeshDevice);
        } else {
            iTuyaBlueMeshDevice = (ITuyaBlueMeshDevice) groupObjects.get(bean.getId());
        }

        // On error, MeshSendCallback resends the same converted dps as a Zigbee group publish
        // before any result is counted.
        iTuyaBlueMeshDevice.localMulticastDps(bean.getLocalId(), bean.getCategory(), dps, new MeshSendCallback(this, bean, dps));
    }

    @Override
    public void onGroupSuccess(final GroupBean bean, String dpCode) {
        if (devicePlugin == null) {
            L.e(TAG, "mDeviceService == null");
            onError("40000", "mDeviceService == null");
            return;
        }

        if (bean == null || bean.getDeviceNum() == 0) {
            L.e(TAG, "groupbean == null");
            onError("40000", "groupbean == null");
            return;
        }

        ITuyaGroup iTuyaGroup;
        if (groupObjects.get(bean.getId()) == null) {
            iTuyaGroup = devicePlugin.newGroupInstance(bean.getId());
            if (iTuyaGroup == null) {
                L.e(TAG, "iTuyaGroup == null");
                onError("40000", "iTuyaGroup == null");
                return;
            }
            groupObjects.put(bean.getId(), iTuyaGroup);
        } else {
            iTuyaGroup = (ITuyaGroup) groupObjects.get(bean.getId());
        }

        String dps = buildDps(bean, dpCode);
        L.i(TAG, "dsp:" + dps);
        if (TextUtils.isEmpty(dps)) {
            L.e(TAG, "dps is empty");
            onError("40000", "dps is empty");
            return;
        }

        // Either outcome marks the mesh id's connection finished and counts one result; an error
        // also disconnects that device first.
        iTuyaGroup.publishZigBeeGroupDpsByLocal(dps, new IResultCallback() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                L.e(TAG, "zigbee control failure " + errorMessage);
                LocalConnectManager.getInstance().disconnectDevice(bean.getMeshId());
                LocalConnectManager.getInstance().onConnectFinished(bean.getMeshId());
                LocalControlManager.this.onError(errorCode, errorMessage);
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "zigbee send success " + bean.getId());
                LocalConnectManager.getInstance().onConnectFinished(bean.getMeshId());
                LocalControlManager.this.onSuccess();
            }
        });
    }

    /**
     * Both outcomes feed onSendFinished, which decides whether the caller hears anything now.
     */
    @Override
    public void onError(String errorCode, String errorMessage) {
        L.e(TAG, "send error " + errorMessage);
        failCount.getAndIncrement();
        onSendFinished();
    }

    @Override
    public void onSuccess() {
        L.d(TAG, "send success");
        successCount.getAndIncrement();
        onSendFinished();
    }

    /**
     * After this call the queue is empty, the counters are reset and no callback is held.
     */
    @Override
    public void onDestroy() {
        for (int i = 0; i < groupObjects.size(); i++) {
            long key = groupObjects.keyAt(i);
            if (groupObjects.get(key) instanceof ITuyaGroup) {
                ((ITuyaGroup) groupObjects.get(key)).onDestroy();
            } else if (groupObjects.get(key) instanceof ITuyaBlueMeshDevice) {
                ((ITuyaBlueMeshDevice) groupObjects.get(key)).onDestroy();
            }
        }
        // The handles are destroyed above before the cache is cleared, so none are left open.
        groupObjects.clear();
        pendingQueue.clear();
        currentCallback = null;
        failCount.set(0);
        successCount.set(0);
    }

    // Accessors used by MeshSendCallback
    public static ITuyaDevicePlugin getDevicePlugin(LocalControlManager manager) {
        return manager.devicePlugin;
    }

    public static AtomicInteger getSuccessCount(LocalControlManager manager) {
        return manager.successCount;
    }

    public static void finishSend(LocalControlManager manager) {
        manager.onSendFinished();
    }

    /**
     * The caller gets success on the first success of a request, and failure only if every group
     * failed. Example with expectedCount 3: a fail, then a success and then a fail give one
     * onSuccess, at the success, and nothing else.
     */
    private void onSendFinished() {
        if (successCount.intValue() > 0) {
            if (pendingQueue.isEmpty()) {
                if (currentCallback != null) {
                    currentCallback.onSuccess();
                }
            } else {
                PublishTask next = pendingQueue.element();
                // The next task's enabled flag ensures that later successes of the same request do
                // not call onSuccess again.
                if (currentCallback != null && !next.enabled) {
                    currentCallback.onSuccess();
                    next.setEnabled(true);
                }
            }
        } else {
            // The caller's onError gets the code "40000" and an empty message, not the group's own
            // error.
            if (failCount.intValue() >= expectedCount && currentCallback != null) {
                currentCallback.onError("40000", "");
            }
        }
        advanceQueue();
    }

    /**
     * Once successes plus failures reach expectedCount, this resets the counters, removes the
     * finished head and dispatches the next task in the same mode.
     */
    private void advanceQueue() {
        if (successCount.intValue() + failCount.intValue() >= expectedCount) {
            successCount.set(0);
            failCount.set(0);
            pendingQueue.poll();
            if (!pendingQueue.isEmpty()) {
                if (!TextUtils.isEmpty(cacheKey)) {
                    dispatchGroup();
                } else {
                    dispatchAreaGroups();
                }
            }
        }
    }
}
