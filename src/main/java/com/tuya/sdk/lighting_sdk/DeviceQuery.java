/*
 * Finds the master devices of type-1 groups across a list of areas that the device list cache does
 * not yet hold, and asks the device list manager to query each of them. refresh is the entry
 * point: it gathers the ids into pendingIds, drops the cached ones, and hands the rest to a
 * QueryTask on the shared executor. The volatile querying flag blocks overlapping refreshes. It is
 * cleared here when nothing is left to query, or by QueryTask once the success and error counts
 * reach the number of queries sent. reset drops the singleton so the next getInstance builds a
 * fresh one.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.ITuyaDevListCacheManager;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 功能说明：查询区域中缓存里没有的网关设备
 */

public class DeviceQuery {

    public static final String TAG = "TuyaLightingDeviceQuery";
    public volatile boolean querying = false;

    public ITuyaDeviceListManager deviceListManager;
    public CopyOnWriteArrayList<String> pendingIds = new CopyOnWriteArrayList<>();
    public final ITuyaDevListCacheManager devCacheManager;
    public volatile static DeviceQuery instance;
    public Runnable queryTask;

    public static DeviceQuery getInstance() {
        if (instance == null) {
            synchronized (DeviceQuery.class) {
                if (instance == null) {
                    instance = new DeviceQuery();
                }
            }
        }
        return instance;
    }

    public DeviceQuery() {
        super();

        // The task keeps a reference back to this object so it can read pendingIds and
        // deviceListManager and clear querying when all answers are in.
        queryTask = new QueryTask(this);
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        devCacheManager = devicePlugin.getDevListCacheManager();
        deviceListManager = devicePlugin.getSyteNoDeviceInstance();
    }

    //除去缓存中的网关 剩余发现设备 调用SDK查询方法 去查询设备是否存在

    /**
     * 查询未知的网关信息
     *
     * @param devIds
     */
    private void queryUnknownDevices(CopyOnWriteArrayList<String> devIds) {
        //过滤出未知设备
        DeviceBean deviceBean;
        // Removing inside the loop is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot, so every original id is still visited once.
        for (String id : devIds) {
            deviceBean = devCacheManager.getDev(id);
            if (deviceBean != null) {
                devIds.remove(id);
            }
        }
        L.d(TAG, "sub dev size:" + devIds.size());
        if (devIds.size() == 0) {
            querying = false;
            return;
        }
        //采用线程池执行查询，池满时由调用线程执行，不丢弃
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(queryTask);
    }

    /**
     * 收集所有类型为1的组
     *
     * @param areas
     * @return
     */
    private Set<GroupBean> collectMasterGroups(List<AreaBean> areas) {
        // A HashSet keeps one entry per group as defined by GroupBean's equals and hashCode, even
        // when several areas share a group.
        Set<GroupBean> result = new HashSet<>();
        for (AreaBean area : areas) {
            if (area.getAreaGoups() == null || area.getAreaGoups().size() <= 0) {
                continue;
            }
            for (GroupBean group : area.getAreaGoups()) {

                if (group.getType() == 1) {
                    result.add(group);
                }
            }
        }
        return result;
    }

    /**
     * 取出所有组的 MasterDevId
     *
     * @param groupBeans
     * @return
     */
    private CopyOnWriteArrayList<String> masterDevIds(Set<GroupBean> groupBeans) {
        CopyOnWriteArrayList<String> masterDevIds = new CopyOnWriteArrayList<>();
        for (GroupBean groupBean : groupBeans) {
            masterDevIds.add(groupBean.getMasterDevId());
        }
        return masterDevIds;
    }

    /**
     * 判断是否正在查询
     *
     * @return
     */
    private boolean isQuerying() {
        return querying;
    }

    /**
     * 重新设置区域
     *
     * @param areas
     */
    public synchronized void refresh(final List<AreaBean> areas) {
        // A refresh that arrives while a query is running is dropped, not queued, so the caller
        // has to refresh again later to pick up newer areas.
        if (isQuerying()) {
            return;
        }
        querying = true;
        pendingIds = masterDevIds(collectMasterGroups(areas));
        queryUnknownDevices(pendingIds);
    }

    /**
     * 重置
     */
    public void reset() {
        pendingIds = null;

        querying = false;
        queryTask = null;
        instance = null;
    }

}
