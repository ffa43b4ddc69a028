/*
 * Keeps local TCP connections to at most MAX_CONNECT_NUM zigbee and mesh Wi-Fi gateways, chosen
 * from areas, LAN discovery and explicit requests. Discovered gateways are stamped with a time in
 * timedDevices, and only recently stamped ids pass into a connection batch; a timer drops stale
 * stamps. Batches wait in pendingQueue and the head batch is worked by manageGateways, which
 * disconnects other gateways to make room before connecting. The head is removed when connectAll
 * finishes a smaller batch or when onConnectFinished reports one of its gateways, and the next
 * batch then runs. Offline reports, network changes and destroy tear connections down.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.device.event.HgwUpdateEvent;
import com.tuya.sdk.device.event.HgwUpdateEventModel;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.device.ITuyaHardwareOnlineStatusListener;
import com.tuya.smart.interior.hardware.ITuyaHardware;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaSearchDeviceListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.enums.DeviceActiveEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 本地连接 zigbee 和 mesh 网关的控制
 */

public class LocalConnectManager implements ITuyaSearchDeviceListener, ITuyaHardwareOnlineStatusListener, HgwUpdateEvent, NetWorkStatusEvent {

    public final static String TAG = "TuyaLightingLocalConnectManager";
    public final static int MAX_CONNECT_NUM = 8;//tcp最大连接网关数

    public static LocalConnectManager instance;
    public final CopyOnWriteArrayList<PriorityItem> connectedDevices;//已经连接的网关列表
    public final CopyOnWriteArraySet<NamedId> timedDevices;//局域网内已发现的网关列表

    public final CopyOnWriteArrayList<ValueStore> listeners;//网关上线回调
    /**
     * Discovery stamps older than this many whole seconds, measured with integer division, are
     * dropped by removeExpired.
     */
    public static int EXPIRE_SECONDS = 6;
    public final ITuyaDevicePlugin devicePlugin;
    public final ITuyaHardwarePlugin hardwarePlugin;
    public boolean running = true;
    public final Timer timer;
    public final TimerTask timerTask;
    /**
     * Each entry is one batch of gateway ids; only the head is worked at a time, and a non-empty
     * queue means a batch is in progress.
     */
    public final LinkedList<CopyOnWriteArrayList<String>> pendingQueue;

    public static LocalConnectManager getInstance() {
        synchronized (LocalConnectManager.class) {
            if (instance == null) {
                synchronized (LocalConnectManager.class) {
                    instance = new LocalConnectManager();
                }
            }
        }
        return instance;
    }

    public LocalConnectManager() {
        super();
        connectedDevices = new CopyOnWriteArrayList<>();
        timedDevices = new CopyOnWriteArraySet<>();
        devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (devicePlugin != null) {
            devicePlugin.getDataInstance().discoveredLanDevice(this);
        }
        //添加在线状态监听
        devicePlugin.getSyteNoDeviceInstance().registerTuyaHardwareOnlineStatusListener(this);
        hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
        listeners = new CopyOnWriteArrayList<>();
        pendingQueue = new LinkedList<>();
        // Registering on the SDK event bus delivers NetWorkStatusEventModel to onEvent and
        // HgwUpdateEventModel to onEventMainThread.
        TuyaSdk.getEventBus().register(this);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // 延迟5s，每隔60s检测一遍过期的网关
                if (running) {
                    removeExpired();
                }
            }
        };
        // First check after 5000 ms, then every 60000 ms, so a stamp can outlive EXPIRE_SECONDS by
        // up to a minute before it is removed.
        timer.schedule(timerTask, 5000, 60000);
    }

    /**
     * 连接保存到队列
     *
     * @param gwIds
     */
    private void enqueueGroup(CopyOnWriteArrayList<String> gwIds) {
        // An empty queue means no batch is in progress, so the new batch becomes the head and is
        // worked at once; otherwise it waits until the current head is polled.
        if (pendingQueue.isEmpty()) {
            pendingQueue.add(gwIds);
            manageGateways(pendingQueue.element());
        } else {
            pendingQueue.add(gwIds);
        }
    }

    private void connectDevice(String devId) {
        L.d(TAG, "connect to devId:" + devId);
        connectedDevices.add(new PriorityItem(devId, 0));
        addHardwareGateway(devId);
    }

    private void addHardwareGateway(String devId) {
        ITuyaHardwarePlugin hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
        if (null != hardwarePlugin) {
            ITuyaHardware hardwareInstance = hardwarePlugin.getHardwareInstance();
            // The hardware layer is only told to add the gateway when it already has an HgwBean
            // for this id; otherwise only the connectedDevices entry is recorded.
            HgwBean hgwBean = hardwareInstance.getDevId(devId);
            if (null != hgwBean) {
                hardwareInstance.addHgw(hgwBean);
            }
        }

    }


    private void deleteDevice(String devId) {
        ITuyaHardwarePlugin hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
        if (null != hardwarePlugin) {
            ITuyaHardware hardwareInstance = hardwarePlugin.getHardwareInstance();
            hardwareInstance.deleteDev(devId);
        }

    }

    /**
     * 过滤掉局域网内未发现的网关
     *
     * @param gwIds
     */
    private void removeUnregistered(CopyOnWriteArrayList<String> gwIds) {
        // Ids without a stamp in timedDevices are dropped in place; the snapshot iterator of the
        // CopyOnWriteArrayList keeps the loop valid while removing.
        for (String id : gwIds) {
            if (!isRecent(id)) {
                gwIds.remove(id);
            }
        }
    }

    private void manageGateways(CopyOnWriteArrayList<String> gwList) {
        L.d(TAG, "manage tcp gwlist size:" + gwList.size() + "  devList size:" + connectedDevices.size() + " " + gwList.toString());
        // Three cases by batch size. Up to 8: room is made so that connected and new ids fit in 8.
        // From 9 to 15: every connected gateway outside the batch is dropped and the whole batch
        // is connected. From 16: the same, but only the first 16 ids are connected and the head
        // stays queued.
        if (gwList.size() <= MAX_CONNECT_NUM) {
            int common = countConnected(gwList);
            // Counts ids new to the connection set: for example, 6 connected and a batch of 5 with
            // 2 already connected give 6 + 5 - 2 = 9, so one gateway is dropped.
            int refresh = connectedDevices.size() + gwList.size() - common;
            if (refresh > MAX_CONNECT_NUM) {
                disconnectExcess(refresh - MAX_CONNECT_NUM, gwList);
            }
            connectList(gwList);
        } else if (gwList.size() > MAX_CONNECT_NUM && gwList.size() < 2 * MAX_CONNECT_NUM) {
            connectMediumList(gwList);
        } else if (gwList.size() >= 2 * MAX_CONNECT_NUM) {
            connectLargeList(gwList);
        }
    }

    private void connectLargeList(CopyOnWriteArrayList<String> gwList) {
        for (PriorityItem item : connectedDevices) {
            if (!gwList.contains(item.getName())) {
                disconnectDevice(item.getName());
            }
        }
        CopyOnWriteArrayList<String> tmpList = new CopyOnWriteArrayList<String>();
        // Copies exactly the first 16 ids in batch order, since this path only runs for batches of
        // at least 2 * MAX_CONNECT_NUM.
        for (int i = 0; i < 2 * MAX_CONNECT_NUM; i++) {
            if (i < gwList.size()) {
                tmpList.add(gwList.get(i));
            }
        }
        // gen is false, so the head batch is not polled here; it stays until onConnectFinished
        // reports one of its gateways while no more than MAX_CONNECT_NUM are connected.
        connectAll(tmpList, false);
    }

    private void connectMediumList(CopyOnWriteArrayList<String> gwList) {
        for (PriorityItem item : connectedDevices) {
            if (!gwList.contains(item.getName())) {
                disconnectDevice(item.getName());
            }
        }
        connectList(gwList);
    }

    private void connectList(CopyOnWriteArrayList<String> gwList) {
        connectAll(gwList, true);
    }

    /**
     * 判断是否是长连接状态进行操作
     *
     * @param gwList
     * @param gen    是否在完成后移出队列
     */
    private void connectAll(CopyOnWriteArrayList<String> gwList, boolean gen) {
        DeviceBean deviceBean;
        for (String gwId : gwList) {
            // An already connected gateway that the cache shows as locally online only gains
            // priority; one whose cached bean is not locally online is connected again; one
            // missing from the cache is left alone.
            if (isConnected(gwId)) {
                deviceBean = devicePlugin.getDevListCacheManager().getDev(gwId);
                if (deviceBean != null && deviceBean.getIsLocalOnline()) {
                    raisePriority(gwId);
                } else {
                    if (deviceBean != null) {
                        L.d(TAG, "connect devId:" + gwId + " localOnline:" + deviceBean.getIsLocalOnline());
                        connectDevice(gwId);
                    }
                }
            } else {
                L.d(TAG, "connect devId :" + gwId);
                connectDevice(gwId);
            }
        }
        // Polling before working the next head is what moves the queue forward, and this recursion
        // through manageGateways can drain several queued batches in one call.
        if (!pendingQueue.isEmpty() && gen) {
            pendingQueue.poll();
            if (!pendingQueue.isEmpty()) {
                manageGateways(pendingQueue.element());
            }
        }
    }

    /**
     * 已连接的网关权重+1
     *
     * @param devId
     */
    private void raisePriority(String devId) {
        for (PriorityItem item : connectedDevices) {
            if (item.getName().equals(devId)) {
                item.setPriority(item.getPriority() + 1);
                L.d(TAG, "devId:" + devId + " add Priority to" + item.getPriority());
            }
        }
    }

    /**
     * 超过限制的设备剔除
     *
     * @param num    需要断开的数量
     * @param gwList 新加入的列表
     */

    private void disconnectExcess(int num, CopyOnWriteArrayList<String> gwList) {
        //按优先级排序
        Collections.sort(connectedDevices);
        int removed = 0;
        //跳过新加入列表中的网关
        for (PriorityItem item : connectedDevices) {
            if (gwList.contains(item.getName())) {
                continue;
            }
            disconnectDevice(item.getName());
            if (++removed == num) {
                break;
            }
        }
    }

    /**
     * 发现设备 尝试连接
     *
     * @param devId
     */
    private void tryConnect(String devId) {
        // Only acts for a gateway that is not yet connected while the hardware plugin is
        // available, and connects only when the cache's checkGw accepts its hardware bean.
        if (!isConnected(devId) && hardwarePlugin != null) {
            HgwBean device = hardwarePlugin.getHardwareInstance().getDevId(devId);
            boolean found = devicePlugin.getDevListCacheManager().checkGw(device);
            // A discovered gateway is not connected when MAX_CONNECT_NUM or more are already
            // connected; its stamp stays, so a later batch can still include it.
            if (connectedDevices.size() >= MAX_CONNECT_NUM) {
                L.d(TAG, "over max connect num");
                return;
            }
            if (found) {
                connectDevice(devId);
            }
        }
    }

    /**
     * 是否在已发现的列表中
     *
     * @param devId
     * @return
     */
    private boolean isRecent(String devId) {
        for (NamedId item : timedDevices) {
            if (item.getName().equals(devId)) {
                return true;
            }
        }
        return false;
    }

    //在已发现列表中查找
    private NamedId findTimed(String devId) {
        for (NamedId id : timedDevices) {
            if (id.getName().equals(devId)) {
                return id;
            }
        }
        return null;
    }

    private boolean isConnected(String devId) {
        for (PriorityItem item : connectedDevices) {
            if (item.getName().equals(devId)) {
                return true;
            }
        }
        return false;
    }

    private int countConnected(CopyOnWriteArrayList<String> gwList) {
        int result = 0;
        if (connectedDevices.isEmpty()) {
            return result;
        }
        if (gwList.isEmpty()) {
            return result;
        }
        for (String devId : gwList) {
            if (isConnected(devId)) {
                ++result;
            }
        }
        return result;
    }

    /**
     * 移除在线列表中已经离开的网关
     */
    private void removeExpired() {
        // Expiry is judged in whole seconds: a stamp 7500 ms old gives 7 > 6 and is removed, while
        // 6999 ms gives 6 and is kept.
        long now = System.currentTimeMillis();
        for (NamedId item : timedDevices) {
            long deltaMs = now - item.getId();
            if (deltaMs / 1000 > EXPIRE_SECONDS) {
                timedDevices.remove(item);
            }
        }
    }

    public void onGatewaysFound(List<DeviceBean> gwDevList) {
        CopyOnWriteArrayList<String> gwList = new CopyOnWriteArrayList<>();
        for (DeviceBean device : gwDevList) {
            // Only ZigBee or Sig Mesh Wi-Fi gateways are considered; null entries and other
            // devices are skipped before the recency filter.
            if (device != null && (device.isZigBeeWifi() || device.isSigMeshWifi())) {
                gwList.add(device.getDevId());
            }
        }
        removeUnregistered(gwList);
        L.d(TAG, "gwList:" + gwList.size() + "  gwDevList:" + gwDevList.size());
        // Caps the batch below MAX_CONNECT_NUM by removing from the end. For example, 10 ids
        // leave 7.
        if (gwList.size() >= MAX_CONNECT_NUM) {
            for (int i = gwList.size() - 1; i >= MAX_CONNECT_NUM - 1; i--) {
                gwList.remove(i);
            }
        }
        enqueueGroup(gwList);
    }

    /**
     * 根据区域建立连接 根据ID 获取出网关  检查
     *
     * @param areaId
     * @return
     */
    public int connectArea(long areaId) {
        return connectArea(areaId, null);
    }

    public int connectArea(long areaId, ValueStore store) {
        // Returns the number of ids actually queued after those not recently discovered are
        // removed; an unknown area gives 0 and queues an empty batch, which is polled at once.
        CopyOnWriteArrayList<String> gwIds = getAreaGatewayIds(areaId);
        removeUnregistered(gwIds);
        L.d(TAG, "connect gwlist size:" + gwIds.size());
        enqueueGroup(gwIds);
        if (store != null) {
            // A store is registered once and then receives online reports for every gateway, not
            // only those of this area.
            if (!listeners.contains(store)) {
                listeners.add(store);
            }
        }
        return gwIds.size();
    }

    public void queueDevice(String devId) {
        // A connected id is ignored; otherwise it is queued as a one-id batch the same way
        // enqueueGroup does.
        if (!isConnected(devId)) {
            CopyOnWriteArrayList<String> devIds = new CopyOnWriteArrayList<>();
            devIds.add(devId);
            if (pendingQueue.isEmpty()) {
                pendingQueue.add(devIds);
                manageGateways(pendingQueue.element());
            } else {
                pendingQueue.add(devIds);
            }
        }
    }

    public void disconnectDevice(String devId) {
        // The hardware layer is told first, then every matching entry is removed from
        // connectedDevices.
        deleteDevice(devId);
        for (PriorityItem item : connectedDevices) {
            if (item.getName().equals(devId)) {
                connectedDevices.remove(item);
            }
        }
    }

    public void onAreaAdded(long areaID) {

    }

    public void onAreaRemoved(long areaId) {

    }

    /**
     * 网络变化时，断开所有的连接
     */
    public void disconnectAll() {
        // Clearing timedDevices too means gateways must be found again by onDeviceFind before any
        // area batch will include them.
        for (PriorityItem id : connectedDevices) {
            disconnectDevice(id.getName());
        }
        timedDevices.clear();
    }

    /**
     * 根据区域获取区域内的 网关ID
     *
     * @param areaId
     * @return
     */
    public CopyOnWriteArrayList<String> getAreaGatewayIds(long areaId) {
        CopyOnWriteArrayList<String> gwIds = new CopyOnWriteArrayList<>();
        // Groups come from AreaCache and AreaGroupCollector; each group of type 1 or 2 adds its
        // mesh id once, keeping first-seen order.
        AreaBean area = AreaCache.getInstance().get(areaId);
        if (area == null) {
            return gwIds;
        }
        List<GroupBean> groupBeans = AreaGroupCollector.collectAreaGroups(area);
        for (GroupBean groupBean : groupBeans) {
            if (groupBean.getType() == 2 || groupBean.getType() == 1) {
                if (!gwIds.contains(groupBean.getMeshId())) {
                    gwIds.add(groupBean.getMeshId());
                }
            }
        }
        return gwIds;
    }

    @Override
    public void onDeviceFind(String devId, DeviceActiveEnum activeEnum) {
        // Only activated devices are stamped; the old entry is removed first so the set holds one
        // fresh stamp per id.
        if (activeEnum.getType() == DeviceActiveEnum.ACTIVED.getType()) {
            NamedId item = findTimed(devId);
            if (item != null) {
                timedDevices.remove(item);
            }
            timedDevices.add(new NamedId(devId, System.currentTimeMillis()));
            tryConnect(devId);
        }
    }

    public List<String> getConnectedDevIds() {
        List<String> devIds = new ArrayList<>();
        for (PriorityItem item : connectedDevices) {
            devIds.add(item.getName());
        }
        return devIds;
    }

    @Override
    public void onDeviceOnlineStatusUpdate(HgwBean mHgwBean, final boolean online) {
        L.d(TAG, "devId:" + mHgwBean.gwId + " online:" + online);
        // An offline report only matters for a connected gateway, which is disconnected and
        // unstamped so it must be rediscovered; an online report is passed to every registered
        // store.
        if (!online) {
            if (isConnected(mHgwBean.gwId)) {
                disconnectDevice(mHgwBean.gwId);
                timedDevices.remove(findTimed(mHgwBean.gwId));
            }
        } else {
            if (listeners == null || listeners.size() == 0) {
                return;
            }
            for (ValueStore listener : listeners) {
                listener.putBoolean(mHgwBean.gwId, online);
            }
        }
    }


    public void destroy() {
        // Unregisters both listeners, disconnects everything, stops the timer and clears the
        // singleton, so the next getInstance builds a fresh manager with new registrations.
        devicePlugin.getSyteNoDeviceInstance().unRegisterTuyaHardwareOnlineStatusListener(this);
        if (devicePlugin != null) {
            devicePlugin.getDataInstance().unRegisterDiscoveredLanDeviceListener(this);
        }
        for (PriorityItem item : connectedDevices) {
            disconnectDevice(item.getName());
        }
        connectedDevices.clear();
        timedDevices.clear();
        running = false;
        timer.cancel();
        timerTask.cancel();
        instance = null;
        pendingQueue.clear();
    }

    /**
     * 网关连接完成的通知
     *
     * @param gwId 网关ID
     */
    public void onConnectFinished(String gwId) {
        if (pendingQueue.isEmpty()) {
            return;
        }
        CopyOnWriteArrayList<String> gwList = pendingQueue.element();
        // Reports for gateways outside the head batch are ignored.
        if (!gwList.contains(gwId)) {
            return;
        }

        // Over the cap, the reporting gateway is dropped from both the connections and the batch,
        // and the first batch id not yet connected is tried instead. At or under the cap, the head
        // batch is done and the next one starts.
        if (connectedDevices.size() > MAX_CONNECT_NUM) {
            disconnectDevice(gwId);
            gwList.remove(gwId);
            for (String devId : gwList) {
                if (!isConnected(devId)) {
                    connectDevice(devId);
                    break;
                }
            }
        } else {
            pendingQueue.poll();
            if (!pendingQueue.isEmpty()) {
                manageGateways(pendingQueue.element());
            }
        }
    }

    @Override
    public void onEventMainThread(HgwUpdateEventModel event) {
        L.d(TAG, "event devid:" + event.getGw().gwId + "  isOnline:" + event.isOnline);
    }

    @Override
    public void onEvent(NetWorkStatusEventModel model) {
        // Any network status event, whatever its content, tears down every connection.
        disconnectAll();
    }
}
