/*
 * Coordinates Bluetooth LE connections for many devices from one shared instance. Requested
 * devices become TargetDeviceBean entries in targetDeviceList, a BleScanner scan matches them
 * against bound devices in DeviceScanCache, and each match becomes a BleChannel stored in
 * connectTaskMap under the device uuid. processTargetList and startTask2 cap how many channels may
 * be connected or online at once, calling connectDevice2 on the lowest-ranked ones through
 * trimConnectTasks when a forced request needs room. Every channel reports through configCallback,
 * which publishes online status, settles one-shot config listeners and calls scheduleScan, so
 * unmatched targets keep being scanned for until the 60 s timeout. Public methods route commands,
 * upgrades, raw data and listeners to the channel found by uuid or devId, and the main-thread
 * handler sequences delayed starts and the scan timeout.
 */
package com.tuya.sdk.bluetooth;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.utils.BluetoothLog;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The three maps are ConcurrentHashMap and targetDeviceList is a synchronized list, so single
 * reads and writes from handler posts and callbacks stay consistent. Loops over the maps rely on
 * their weakly consistent iteration, and loops over targetDeviceList either copy it or use its
 * iterator.
 */
public class BleConnectManager {

    public static final String TAG = "tyble_ConnectManager";
    /**
     * Lifetime of a scan round: scheduleScan posts timeoutRunnable this many milliseconds after
     * starting the scan, so pending targets are dropped after 60 s without a match.
     */
    public static final int EFFECTIVE_TIMEOUT_MS = 60_000;
    /**
     * Cap on channels that have a devId and are connected or online, checked for FORCE targets and
     * used by trimConnectTasks. The constructor may lower it to 3.
     */
    public static int MAX_CONNECT_LIMIT = 4;
    /**
     * Same count as MAX_CONNECT_LIMIT, but applied to non-FORCE targets in processTargetList; a
     * target over this limit is skipped, not queued again.
     */
    public static int MAX_CONNECT_HOME_PAGE_LIMIT = 4;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * object.
     */
    public static volatile BleConnectManager INSTANCE;

    /**
     * Read once at construction and passed to ProtocolHandlerFactory.create for every new channel.
     */
    public boolean needDemotion;
    /**
     * Devices waiting to be seen by a scan. addTargetDevice2 keeps each uuid at most once, and the
     * list is emptied on timeout, at the start of every addConnectTasks batch and when Bluetooth
     * is turned on.
     */
    public List<TargetDeviceBean> targetDeviceList;
    /**
     * 设备连接任务
     */
    public Map<String, BleChannel> connectTaskMap;
    /**
     * 绑定结果监听
     */
    public Map<String, List<ITuyaBleConfigListener>> configListeners;
    /**
     * 设备连接状态监听
     */
    public Map<String, BleConnectStatusListener> connectStatusListeners;

    /**
     * Together with lastIdJson, lets addConnectTask2 drop a call that repeats the same JSON within
     * 5000 ms. Both fields change only when a call is accepted.
     */
    public long lastAddTime = 0;
    public String lastIdJson = "";
    /**
     * Bound to the main looper, so every Runnable posted here (delayed starts, processTargetList,
     * the timeout) runs on the main thread in post order.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ends a scan round: drops all pending targets and stops scanning while keeping the
     * DeviceScanCache results. Channels already in connectTaskMap are not touched.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.d(TAG, "taskEffectiveTimeout: ");
            // scheduleScan posts this runnable without removing earlier posts, so any other queued
            // copies are cleared here.
            handler.removeCallbacks(timeoutRunnable);
            targetDeviceList.clear();
            BleScanner.getInstance().stopWithoutClearingCache();
        }
    };

    /**
     * The unsynchronized null check keeps later calls cheap; the second check inside the lock
     * stops two threads from each building an instance.
     */
    public static BleConnectManager getInstance() {
        if (INSTANCE == null) {
            synchronized (BleConnectManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BleConnectManager();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Besides creating the collections, registers with the Bluetooth client and sets itself as
     * BleScanner's bind listener. release undoes only the Bluetooth client registration.
     */
    public BleConnectManager() {
        needDemotion = TuyaSmartNetWork.getNeedDemotion(false);
        targetDeviceList = Collections.synchronizedList(new ArrayList<TargetDeviceBean>());
        connectTaskMap = new ConcurrentHashMap<>();
        configListeners = new ConcurrentHashMap<>();
        connectStatusListeners = new ConcurrentHashMap<>();
        if (TuyaSdk.isDebug()) {
            BluetoothLog.setLogLevel(3); // 打开BLE log
        }
        // When Bluetooth switches on, bluetoothStateListener re-queues every known channel.
        BluetoothClientHolder.getInstance().getBluetoothClient().registerBluetoothStateListener(bluetoothStateListener);
        // BleScanner calls back when a bound device is found, and matching then runs against
        // targetDeviceList.
        BleScanner.getInstance().setListener(new BleScanner.OnBindDeviceListener() {
            @Override
            public void onBindDeviceFound() {
                L.i(TAG, "onBindDeviceListUpdate: ");
                matchScanResultWithTasks();
            }
        });

        // On HUAWEI or HONOR brands both caps drop to 3 unless the upper-cased model contains an
        // entry of DeviceCodeTable.CODE_TABLE, which restores 4. The caps are static, so the last
        // constructed instance sets them for all.
        String model = Build.MODEL;
        String brand = Build.BRAND;
        if (!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
            brand = brand.toUpperCase();
            model = model.toUpperCase();
            if (brand.contains("HUAWEI") || brand.contains("HONOR")) {
                MAX_CONNECT_LIMIT = 3;
                MAX_CONNECT_HOME_PAGE_LIMIT = 3;
                List<String> codeList = new ArrayList<>(Arrays.asList(DeviceCodeTable.CODE_TABLE));
                for (String name : codeList) {
                    if (model.contains(name)) {
                        MAX_CONNECT_LIMIT = 4;
                        MAX_CONNECT_HOME_PAGE_LIMIT = 4;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 停止连接任务
     *
     * @param devIds
     */
    public void stopConnectTasks(List<String> devIds) {
        // Each devId is looked up through ModuleBusiness. Ids with no device or product bean are
        // skipped, as are non-Bluetooth devices. The channel is found by uuid, the key of
        // connectTaskMap, and connectDevice2 is the same call that stopAllConnectingTasks and
        // trimConnectTasks make.
        for (String devId : devIds) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean == null || deviceBean.getProductBean() == null) {
                continue;
            }
            boolean isBleSupport = deviceBean.isBluetooth();
            if (isBleSupport) { // 蓝牙设备
                BleChannel bleProtocolHandler = connectTaskMap.get(deviceBean.uuid);
                if (bleProtocolHandler != null) {
                    bleProtocolHandler.connectDevice2();
                }
            }
        }
    }

    /**
     * Takes a JSON array of device ids, and each id becomes a NORMAL-level, direct-connect builder
     * for addConnectTasks.
     */
    public void addConnectTask2(String idJson) {
        L.i(TAG, "addConnectTask() called with: idJson = [" + idJson + "]");
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }
        //有效间隔5秒(同一批列表)
        if (System.currentTimeMillis() - lastAddTime < 5000 && TextUtils.equals(lastIdJson, idJson)) {
            L.e(TAG, "addConnectTask: repeat task, ignore !");
            return;
        }
        // Example: a call at t=0 with ["a","b"] is accepted and the same string at t=3000 ms is
        // dropped. The same string at t=6000 ms, or a different list at any time, is accepted and
        // restarts the 5 s window.
        lastAddTime = System.currentTimeMillis();
        lastIdJson = idJson;
        List<String> ids = JSONArray.parseArray(idJson, String.class);
        List<BleConnectBuilder> builderList = new ArrayList<>(ids.size());
        for (String devId : ids) {
            builderList.add(new BleConnectBuilder()
                    .setDevId(devId)
                    .setLevel(BleConnectBuilder.Level.NORMAL)
                    .setDirectConnect(true));
        }
        addConnectTasks(builderList);
    }

    /**
     * Starts a new batch. Previous targets and the pending timeout are dropped before anything
     * else, even when Bluetooth turns out to be off. A device whose channel is already online or
     * connected is skipped, and each other device becomes a TargetDeviceBean handed to
     * processTargetList, sometimes after a wait.
     */
    public void addConnectTasks(final List<BleConnectBuilder> builderList) {
        if (builderList == null || builderList.isEmpty()) {
            return;
        }
        L.d(TAG, "addConnectTask: builderList size = " + builderList.size());
        //先清空设备列表
        targetDeviceList.clear();
        handler.removeCallbacks(timeoutRunnable);
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }

        //筛选出配网中的任务
        List<BleChannel> inConfigList = new ArrayList<>();
        // Snapshot of the online channels. These are the ones a FORCE request may pass to
        // connectDevice2.
        for (BleChannel task : connectTaskMap.values()) {
            if (task.isOnline()) {
                inConfigList.add(task);
            }
        }
        L.d(TAG, "addConnectTask() called with: inConfigList = [" + inConfigList.size() + "]");
        boolean isNeedWait = false;
        final List<TargetDeviceBean> beanList = new ArrayList<>();
        for (BleConnectBuilder builder : builderList) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(builder.getDevId());
            // needsConnectTask decides on the DeviceBean, which may be null for an unknown id;
            // getUuid below runs only when it returns true.
            if (!BleConnectHelper.needsConnectTask(deviceBean)) {
                continue;
            }
            //已经在连接或者配网中的跳过
            BleChannel task = findTaskByUuid(deviceBean.getUuid());
            if (task != null && (task.isOnline() || task.isConnected())) {
                L.d(TAG, "addConnectTask: already in pairing or paired ");
                // A FORCE request for a device that is already online takes that device's own
                // channel out of the list, so the request does not hit its own device.
                if (builder.getLevel() == BleConnectBuilder.Level.FORCE && task.isOnline()) {
                    inConfigList.remove(task);
                    L.d(TAG, "addConnectTask() called with: inConfigList2 = [" + inConfigList.size() + "]");
                }
                continue;
            }
            TargetDeviceBean targetDeviceBean;
            // Direct builders use buildTargetBean and the others buildNormalTargetBean; both
            // results get the builder's level.
            if (builder.isDirectConnect()) {
                targetDeviceBean = BleConnectHelper.buildTargetBean(deviceBean);
            } else {
                targetDeviceBean = BleConnectHelper.buildNormalTargetBean(deviceBean);
            }

            targetDeviceBean.level = builder.getLevel();
            if (targetDeviceBean.level == BleConnectBuilder.Level.FORCE) {
                isNeedWait = true;
            }
            beanList.add(targetDeviceBean);
        }
        // Only when at least one FORCE target exists is connectDevice2 called on the remaining
        // online channels, and processing then waits 1500 ms. Example: two online channels and one
        // FORCE builder give two calls and processTargetList after 1500 ms; with no FORCE builder
        // nothing is called and the delay is 0.
        if (isNeedWait && inConfigList.size() > 0) {
            for (BleChannel target : inConfigList) {
                target.connectDevice2();
            }
        }
        // Even with delay 0, the list is processed in a later main-looper pass, not inside this
        // call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processTargetList(beanList);
            }
        }, isNeedWait && inConfigList.size() > 0 ? 1500 : 0);
    }


    /**
     * Unlike the timeout and matching paths, this calls stopScan rather than
     * stopWithoutClearingCache.
     */
    public void clearTargetDevices() {
        targetDeviceList.clear();
        BleScanner.getInstance().stopScan();
    }

    /**
     * @param devUUID
     * @param params
     */
    public void configDevice(String devUUID, Map<String, Object> params, ITuyaBleConfigListener configListener) {
        // Configures an unbound device found by an earlier scan. The uuid must be in
        // DeviceScanCache.mUnbindDeviceList; otherwise the listener, if given, gets onFail with
        // code 120 and nothing starts. The listener is registered before startConfigTarget, so it
        // receives the outcome reported through configCallback.
        BLEScanDevBean bean = null;
        for (BLEScanDevBean devBean : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
            if (TextUtils.equals(devUUID, devBean.devUuId)) {
                bean = devBean;
                break;
            }
        }
        L.i(TAG, "configTuyaBleDevice() called with: devUUId = [" + devUUID + "], params = [" + params + "]," +
                " configListener = [" + configListener + "], BLEScanDevBean = " + bean);
        if (bean != null) {
            if (configListener != null) {
                addConfigListener(devUUID, configListener);
            }
            startConfigTarget(bean, params);
        } else if (configListener != null) {
            configListener.onFail(ErrorCode.toDeviceCode(120),
                    ErrorCode.getErrorDescription(120), null);
        }
    }

    /**
     * Return 是否为支持5G
     *
     * @param uuid
     */
    public int getSupport5GFlag(String uuid) {
        // Returns 1 only when the uuid is in the unbound scan list and its bean has support5G set.
        // An unknown uuid and a bean without 5G both give 0.
        BLEScanDevBean bean = null;
        for (BLEScanDevBean devBean : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
            if (TextUtils.equals(uuid, devBean.devUuId)) {
                bean = devBean;
                break;
            }
        }
        return bean != null ? bean.support5G ? 1 : 0 : 0;
    }

    /**
     * 停止配网模式
     *
     * @param uuid
     */
    public void stopConfig(String uuid) {
        // The listeners are removed first, and the channel is touched only when at least one was
        // registered, so calling this for a uuid never passed to configDevice does nothing. A
        // BleDeviceController channel gets stopActivator; every other kind gets reconnect.
        L.d(TAG, "stopConfig: uuid" + uuid);
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        List<ITuyaBleConfigListener> listeners = configListeners.remove(uuid);
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        BleChannel connectTask = findTaskByUuid(uuid);
        if (connectTask == null) {
            return;
        }
        if (connectTask instanceof BleDeviceController) {
            connectTask.stopActivator();
        } else {
            connectTask.reconnect();
        }
    }

    /**
     * 下发指令
     *
     * @param virtualDevId
     * @param dps
     * @param param
     */
    public boolean publishDps(String virtualDevId, String dps, String devUuid, IResultCallback param) {
        // Routes by uuid, not devId. Returns false for an empty uuid or when no channel is mapped
        // to it, and true once sendCommand has been called with param. true therefore does not
        // report the command's outcome.
        L.d(TAG, "publishDps dps " + dps + " uuid " + devUuid + " virtualDevId " + virtualDevId);
        if (TextUtils.isEmpty(devUuid)) {
            return false;
        }
        BleChannel bleProtocolHandler = findTaskByUuid(devUuid);
        if (bleProtocolHandler != null) {
            bleProtocolHandler.sendCommand(virtualDevId, dps, param);
        } else {
            return false;
        }
        return true;
    }

    /**
     * 重置设备
     *
     * @param devId
     * @param param
     * @return
     */
    public boolean removeDevice(String devId, IResultCallback param) {
        // Finds the channel by devId and calls unbind with param, then drops the channel from
        // connectTaskMap and from the pending targets, both keyed by its uuid. The removal does
        // not wait for param to be called.
        if (TextUtils.isEmpty(devId)) {
            return false;
        }
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel == null) {
            return false;
        }
        bleChannel.unbind(param);
        //删除设备任务
        connectTaskMap.remove(bleChannel.getUuid());
        removeTargetDevice(bleChannel.getUuid());
        return true;
    }

    /**
     * 断开且不移除设备
     *
     * @param devId
     * @param param
     * @return
     */
    public boolean disconnectDevice(String devId, IResultCallback param) {
        // Same bookkeeping as removeDevice, but the channel call is resetFactory. Afterwards the
        // devId no longer resolves, so getDeviceStatus reports 10 for it.
        if (TextUtils.isEmpty(devId)) {
            return false;
        }
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel == null) {
            return false;
        }
        bleChannel.resetFactory(param);
        //删除设备任务
        connectTaskMap.remove(bleChannel.getUuid());
        removeTargetDevice(bleChannel.getUuid());
        return true;
    }


    /**
     * 进行升级操作
     *
     * @param uuid
     * @param productId
     * @param url
     * @param version
     * @param upgradeListener
     * @return
     */
    public boolean upgradeDevice(String uuid, int productId, String url, String version, OnBleUpgradeListener upgradeListener) {
        // Looks the channel up by uuid. false means startUpgrade was not called and
        // upgradeListener is not used.
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        BleChannel bleChannel = findTaskByUuid(uuid);
        if (bleChannel == null) {
            return false;
        }
        bleChannel.startUpgrade(version, productId, url, upgradeListener);
        return true;
    }

    /**
     * 重置连接
     *
     * @param devId
     */
    public void reconnectDevice(String devId) {
        // Without a channel, only loads the cached key for devId through a new ChannelDataCache;
        // with one, calls resetDevice. Neither path adds a target or starts a scan.
        if (TextUtils.isEmpty(devId)) {
            return;
        }
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel == null) {
            new ChannelDataCache().loadCacheKey(devId);
        } else {
            bleChannel.resetDevice();
        }
    }

    /**
     * 获取设备连接状态
     *
     * @return
     */
    public int getDeviceStatus(String devId) {
        // Returns 12 when connected, 11 when online but not connected, and 10 when neither or when
        // no channel has this devId. Connected is checked first, so a channel reporting both gives
        // 12.
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel == null) {
            return 10;
        }
        return bleChannel.isConnected() ? 12
                : bleChannel.isOnline() ? 11 : 10;
    }

    /**
     * 控制数据通道状态
     *
     * @param devId
     * @param type
     * @param statusListener
     */
    public void controlDataChannel(String devId, String type, DataChannelListener statusListener) {
        // type must be exactly "start" or "stop". Any other value gives onFail 257 and a missing
        // channel gives onFail 256, so statusListener must be non-null on those paths. "start"
        // adds the listener to the channel; "stop" calls close and does not use the listener.
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel != null) {
            if (TextUtils.equals(type, "start")) {
                bleChannel.addDataChannelListener(statusListener);
            } else if (TextUtils.equals(type, "stop")) {
                bleChannel.close();
            } else {
                statusListener.onFail(257, "ERROR_DC_PARAM");
            }
        } else {
            statusListener.onFail(256, "ERROR_DC_INIT");
        }
    }

    /**
     * 查询信号值
     *
     * @param devId
     * @param rssiListener
     */
    public int requestRssi(String devId, BleRssiListener rssiListener) {
        // Returns -1 without using rssiListener when no channel has this devId; otherwise returns
        // whatever startRssiQuery returns.
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel != null) {
            return bleChannel.startRssiQuery(rssiListener);
        }
        return -1;
    }

    /**
     * 获取本地dp数据
     *
     * @param devId
     */
    public String getDpsJson(String devId) {
        // Serializes the DeviceBean's dps overlaid with the last dp report held by the device's
        // channel. With neither available it returns the JSON of an empty map.
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        List<BLEDpBean> bleDpBeans = getDpListByDevId(devId);
        return JSONObject.toJSONString(buildDps(bleDpBeans, deviceBean));
    }


    /**
     * 注册透传通道数据
     *
     * @param devId
     * @param listener
     */
    public void registerDataTransferListener(String devId, OnBleDataTransferListener listener) {
        // Does nothing when no channel has this devId, so a listener offered before the channel
        // exists is not kept.
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel != null) {
            bleChannel.addTransferListener(listener);
        }
    }


    /**
     * 解注册数据透传通道
     *
     * @param devId
     * @param listener
     */
    public void unregisterDataTransferListener(String devId, OnBleDataTransferListener listener) {
        // Also does nothing without a channel; the removal goes to the channel currently found for
        // the devId.
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel != null) {
            bleChannel.removeTransferListener(listener);
        }
    }

    /**
     * 发送透传数据
     *
     * @param devId
     * @param iValue
     * @param pIResultCallback
     */
    public void sendData(String devId, byte[] iValue, IResultCallback pIResultCallback) {
        // Without a channel the bytes are dropped and pIResultCallback is not called.
        BleChannel bleChannel = findTaskByDevId(devId);
        if (bleChannel != null) {
            bleChannel.sendRawData(iValue, pIResultCallback);
        }
    }


    /**
     * 注册连接状态监听
     *
     * @param devId
     * @param listener
     */
    public void registerConnectStatusListener(String devId, BleConnectStatusListener listener) {
        // Holds one listener per key, so a second registration replaces the first;
        // configCallback.onMessage looks the key up by its first argument. devId and listener must
        // be non-null because ConcurrentHashMap rejects null keys and values.
        connectStatusListeners.put(devId, listener);
    }

    /**
     * 解注册连接状态监听
     *
     * @param devId
     */
    public void unregisterConnectStatusListener(String devId) {
        // The emptiness check also keeps a null key away from ConcurrentHashMap.remove, which
        // would throw on it.
        if (!TextUtils.isEmpty(devId)) {
            connectStatusListeners.remove(devId);
        }
    }

    /**
     * Only unregisters the Bluetooth state listener; the scanner listener, the channels and any
     * queued handler posts stay in place.
     */
    public void release() {
        //移除蓝牙状态监听
        BluetoothClientHolder.getInstance().getBluetoothClient().unregisterBluetoothStateListener(bluetoothStateListener);
    }

    // --------------------------------------- 内部工具方法 ------------------------------------------ //

    public BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        // Only a switch to on does any work; a switch to off leaves targets and channels as they
        // are.
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            L.i(TAG, "onBluetoothStateChanged() called with: openOrClosed = [" + openOrClosed + "]");
            if (openOrClosed) {
                reconnectAfterBluetoothOn();
            }
        }
    };

    /**
     * 匹配扫描的结果与设备队列
     */
    private synchronized void matchScanResultWithTasks() {
        // For each scanned bound device, any pending target with the same uuid takes the device's
        // type, address and bind and share flags. Matched targets leave targetDeviceList and go to
        // processTargetList; unmatched ones stay queued for the running scan.
        List<BLEScanDevBean> devBeans = DeviceScanCache.INSTANCE.mBindDeviceList; // 当前扫描的是绑定态的设备列表
        if (devBeans.size() == 0) {
            return;
        }
        List<TargetDeviceBean> matchList = new ArrayList<>();
        for (BLEScanDevBean devBean : devBeans) {
            L.i(TAG, "mac: " + devBean.address);
            // Iterates a copy, so removals by other paths during the loop cannot break the
            // iteration.
            for (TargetDeviceBean taskBean : new ArrayList<>(targetDeviceList)) {
                if (TextUtils.equals(devBean.devUuId, taskBean.uuid)) { //捕获到
                    int j = devBean.deviceType;
                    taskBean.deviceType = j;
                    taskBean.address = devBean.address;
                    taskBean.isBind = devBean.isBind;
                    taskBean.isShare = devBean.isShare;
                    // Targets found by a scan are never marked as direct.
                    taskBean.isDirectly = false;
                    // 缓存扫描结果
                    if (j != 101 && j != 301) {
                        // Caches "type#address" per uuid; for example, type 3 with address AB is
                        // stored as "3#AB". Types 101 and 301 are not cached.
                        DataKV.INSTANCE.saveV(taskBean.uuid, taskBean.deviceType + "#" + taskBean.address);
                    }
                    matchList.add(taskBean);
                }
            }
        }
        L.i(TAG, "matchScanResultAndTask() called  matchList = " + matchList);
        if (matchList.isEmpty()) {
            return;
        }

        // 接下来要操作蓝牙，停止扫描
        BleScanner.getInstance().stopWithoutClearingCache();
        // Removed before processing, so processTargetList can re-add targets that still lack an
        // address without creating duplicates.
        targetDeviceList.removeAll(matchList);
        processTargetList(matchList);
    }


    /**
     * 处理匹配的设备
     *
     * @param matchList
     */
    private void processTargetList(List<TargetDeviceBean> matchList) {
        // Starts channels for targets that have an address and a device type, and returns the
        // others to targetDeviceList. FORCE targets are checked against MAX_CONNECT_LIMIT and can
        // trigger trimConnectTasks; other targets are checked against MAX_CONNECT_HOME_PAGE_LIMIT.
        // The sort works in place on the caller's list.
        if (matchList.size() == 0) {
            return;
        }
        //根据时间排序匹配到的设备,以最新数据连接
        Collections.sort(matchList, new Comparator() {
            @Override
            public int compare(Object l, Object r) {
                TargetDeviceBean left = (TargetDeviceBean) l;
                TargetDeviceBean right = (TargetDeviceBean) r;
                // Newest updateTime first: the comparator returns 1 when right is newer, which
                // places right before left.
                return (right.updateTime > left.updateTime) ? 1 : (right.updateTime == left.updateTime) ? 0 : -1;
            }
        });

        List<TargetDeviceBean> validTasks = new ArrayList<>();
        for (TargetDeviceBean task : matchList) {
            //找不到设备搜索到的mac，进行重新更新后调用连接
            if (TextUtils.isEmpty(task.address) || task.deviceType == -1) {
                // A target with no address, or with deviceType -1, cannot be started yet, so it
                // goes back into the queue for the next scan match.
                addTargetDevice2(task);
            } else {
                //强制连接的任务放在最前面，其余放后面
                if (task.level == BleConnectBuilder.Level.FORCE) {
                    // Inserting each FORCE target at index 0 reverses their order. Sorted F1
                    // (newest), F2, N1 becomes F2, F1, N1, while normal targets stay newest-first
                    // after them.
                    validTasks.add(0, task);
                } else {
                    validTasks.add(task);
                }
            }
        }
        for (final TargetDeviceBean task : validTasks) {
            //主动连接设备的任务优先
            if (task.level == BleConnectBuilder.Level.FORCE) {
                // The limit is counted again from connectTaskMap for each target, so starts
                // earlier in this loop are seen.
                if (!isReachMaxConnect()) {
                    startTask2(task, false);
                } else {
                    // At the limit, trimConnectTasks runs and the start waits 1500 ms; each FORCE
                    // target gets its own delayed post.
                    trimConnectTasks();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startTask2(task, false);
                        }
                    }, 1500);
                }
            } else {
                // 此处全量连接
                L.i(TAG, "initTargetTaskList:  model = " + Build.MODEL + "， 2= " + Build.BRAND + ",MAX_CONNECT_LIMIT =  " + MAX_CONNECT_LIMIT + ", MAX_CONNECT_HOME_PAGE_LIMIT = " + MAX_CONNECT_HOME_PAGE_LIMIT);
                // A normal target over the home-page limit is not put back into targetDeviceList.
                if (!isReachHomePageLimit()) {
                    startTask2(task, false);
                } else {
                    L.w(TAG, "initTargetTaskList: connect task is full, please wait "
                            + task.uuid + ", name = " + task.deviceName);
                }
            }
        }

        // Scans for anything put back above; with an empty target list this only cancels the
        // timeout.
        scheduleScan();
    }

    /**
     * 蓝牙开关开启后尝试去重连
     */
    private void reconnectAfterBluetoothOn() {
        // Removing all callbacks and messages also cancels delayed startTask2 and
        // processTargetList posts and the timeout, so work queued before the switch does not run.
        // Each channel with a devId is then re-queued as a target for a fresh scan.
        L.d(TAG, "reconnectAfterBleOpen() called ");
        targetDeviceList.clear();
        handler.removeCallbacksAndMessages(null);
        for (BleChannel task : connectTaskMap.values()) {
            if (!TextUtils.isEmpty(task.getDevId())) {
                connectDevice(task.getDevId(), false);
            }
        }
        scheduleScan();
    }

    /**
     * Starts no channel itself. It only queues a target built by buildConnectTargetBean with
     * isShake, so a later scan match starts it; devices for which needsConnectTask is false are
     * ignored.
     */
    private void connectDevice(String devId, boolean isShake) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (!BleConnectHelper.needsConnectTask(deviceBean)) {
            return;
        }
        addTargetDevice2(BleConnectHelper.buildConnectTargetBean(deviceBean, isShake));
    }

    /**
     * 扫描目标设备
     */
    private void scheduleScan() {
        // Scanning starts only when at least one target is pending and no channel is online. While
        // a channel is online the targets wait for a later call, such as one from configCallback.
        L.d(TAG, "scanForTargetDevice  size = " + targetDeviceList.size() + ",isInConfig = " + isAnyInConfig());
        if (targetDeviceList.isEmpty()) {
            handler.removeCallbacks(timeoutRunnable);
        } else {
            if (!isAnyInConfig()) {
                //开启扫描
                BleScanner.getInstance().startScan();
                // 重置扫描时间60s，
                handler.postDelayed(timeoutRunnable, EFFECTIVE_TIMEOUT_MS);
            }
        }
    }

    /**
     * Reuses the channel stored for the uuid unless its connect type differs from the target's
     * deviceType; in that case a new one from ProtocolHandlerFactory replaces it in the map. A
     * reused channel that is already connected is left alone. Otherwise the target's fields go to
     * the channel, as a ControllerBean for BleDeviceController or through configureChannel for
     * other kinds, followed by one more call chosen by path.
     */
    private synchronized void startTask2(TargetDeviceBean task, boolean isUserConfig) {
        L.d(TAG, "startTask() called with: task = [" + task + "]");
        BleChannel bleChannel = findTaskByUuid(task.uuid);
        if (bleChannel != null && bleChannel.getConnectType() != task.deviceType) {
            connectTaskMap.remove(task.uuid);
            bleChannel = null;
        }
        if (bleChannel == null ) {
            bleChannel = ProtocolHandlerFactory.create(task.deviceType, needDemotion);
            // Every channel receives configCallback.
            bleChannel.addStateListener(configCallback);
            // Stored before configuration, so findTaskByUuid and the limit checks see the channel
            // at once.
            connectTaskMap.put(task.uuid, bleChannel);
        } else if (bleChannel.isConnected()) {
            return;
        }
        // 更新协议
        if (bleChannel instanceof BleDeviceController) {
            ControllerBean.Builder builder = new ControllerBean.Builder()
                    .directly(task.isDirectly);
            bleChannel.sendController(builder
                    .isForce(task.level == BleConnectBuilder.Level.FORCE)
                    .address(task.address)
                    .deviceType(task.deviceType)
                    .loginKey(task.localKey)
                    .devId(task.devId)
                    .uuid(task.uuid)
                    .productId(task.productId)
                    .devName(task.deviceName)
                    .isBind(task.isBind)
                    .isShare(task.isShare)
                    .params(task.params).build());
            //连接设备
            if (isUserConfig) { // 用户触动配网操作
                // isUserConfig is true only from startConfigTarget; addConnectTasks and scan
                // matches pass false.
                bleChannel.destroy();
            } else {
                bleChannel.unbindDevice();
            }
        } else {
            bleChannel.configureChannel(
                    task.isDirectly,
                    task.level == BleConnectBuilder.Level.FORCE,
                    task.address,
                    task.deviceType,
                    task.localKey,
                    task.devId,
                    task.uuid,
                    task.productId,
                    task.deviceName,
                    task.isBind,
                    task.isShare,
                    task.params);
            // Non-controller channels get this same call whether or not the start came from
            // configDevice.
            bleChannel.disconnect2();
        }
    }

    // ---------------------------------- 设备连接管理 ---------------------------------------------- //


    private boolean isAnyInConfig() {
        // True as soon as one channel reports isOnline; scheduleScan uses it to hold the scan
        // back.
        for (BleChannel task : connectTaskMap.values()) {
            if (task.isOnline()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据uuid找任务
     *
     * @param uuid 产品唯一标识
     * @return
     */
    private BleChannel findTaskByUuid(String uuid) {
        // Direct map lookup. uuid must be non-null because ConcurrentHashMap.get throws on a null
        // key.
        return connectTaskMap.get(uuid);
    }

    /**
     * 根据devId找任务
     *
     * @param devId 设备唯一标识
     * @return
     */
    private BleChannel findTaskByDevId(String devId) {
        // Linear search returning the first channel whose devId equals the argument.
        // TextUtils.equals treats two nulls as equal, so a null devId can match a channel that has
        // none.
        for (BleChannel task : connectTaskMap.values()) {
            if (TextUtils.equals(task.getDevId(), devId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * 添加搜索任务队列
     *
     * @param deviceBean
     */
    private void addTargetDevice2(TargetDeviceBean deviceBean) {
        // Every entry with the same uuid is removed, then the new bean is appended, so each uuid
        // appears at most once and the newest entry wins.
        Iterator<TargetDeviceBean> iterator = targetDeviceList.iterator();
        while (iterator.hasNext()) {
            TargetDeviceBean task = iterator.next();
            if (TextUtils.equals(task.uuid, deviceBean.uuid)) {
                iterator.remove();
            }
        }
        targetDeviceList.add(deviceBean);
        L.d(TAG, "addTargetDevice() size = [" + (targetDeviceList.size()) + "]"
                + ", target.devId = [" + deviceBean.devId + "]" +
                ", target.deviceName = [" + deviceBean.deviceName + "]" + ", " +
                "target.address = [" + deviceBean.address + "] ");
    }

    /**
     * 移除缓存设备
     *
     * @param uuid
     */
    private void removeTargetDevice(String uuid) {
        // Stops after the first match, relying on addTargetDevice2 keeping each uuid unique.
        Iterator<TargetDeviceBean> iterator = targetDeviceList.iterator();
        while (iterator.hasNext()) {
            TargetDeviceBean bean = iterator.next();
            if (TextUtils.equals(bean.uuid, uuid)) {
                iterator.remove();
                break;
            }
        }
    }


    // --------------------------------------- 设备信息管理 ------------------------------------------ //


    private void addConfigListener(String uuid, ITuyaBleConfigListener listener) {
        // Keeps a per-uuid list with no duplicates by equals; the list is put back into the map
        // even when it was already there.
        List<ITuyaBleConfigListener> listeners = configListeners.get(uuid);
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        configListeners.put(uuid, listeners);
    }


    /**
     * Builds a target from the scan bean with isDirectly false and the caller's params, caches its
     * type and address as the scan path does, stops scanning, and calls connectDevice2 on every
     * online channel. If the cap is still reached, trimConnectTasks runs and counts as one more.
     * Example: one online channel and a free cap give taskCount 1 and a 1500 ms delay; none online
     * and a free cap give 0, so startTask2 runs on the next looper pass.
     */
    private void startConfigTarget(BLEScanDevBean deviceBean, Map<String, Object> params) {
        final TargetDeviceBean task = new TargetDeviceBean();
        task.uuid = deviceBean.devUuId;
        task.productId = deviceBean.productId;
        task.deviceType = deviceBean.deviceType;
        task.address = deviceBean.address;
        task.deviceName = deviceBean.deviceName;
        task.isBind = deviceBean.isBind;
        task.isShare = deviceBean.isShare;
        task.isDirectly = false;
        task.params = params;

        int deviceType = task.deviceType;
        if (deviceType != 101 && deviceType != 301) {
            DataKV.INSTANCE.saveV(task.uuid, task.deviceType + "#" + task.address);
        }

        BleScanner.getInstance().stopWithoutClearingCache();
        int taskCount = stopAllConnectingTasks();
        if (isReachMaxConnect()) {
            trimConnectTasks();
            taskCount += 1;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTask2(task, true);
            }
        }, taskCount > 0 ? 1500 : 0);
    }


    //  ------------------------------- 内部工具 ------------------------------------------- //

    private Map<String, Object> buildDps(List<BLEDpBean> bleDpBeans, DeviceBean deviceBean) {
        // Starts from the DeviceBean's dps, or an empty map, and writes each reported dp under its
        // id as a string, so reported values override those with the same id. Example: dps {"1":
        // true} plus a report of dp 1 as false gives {"1": false}. Type 4 values are decoded with
        // the schema entry for their id, which is null when the schema lacks it.
        Map<String, Object> dpsMap = null;
        Map<String, SchemaBean> map = null;
        if (deviceBean != null) {
            dpsMap = deviceBean.getDps();
            map = deviceBean.getSchemaMap();
        }
        if (bleDpBeans == null) {
            bleDpBeans = new ArrayList<>();
        }
        if (dpsMap == null) {
            dpsMap = new HashMap<>();
        }
        if (map == null) {
            map = new HashMap<>();
        }
        Iterator<Map.Entry<String, Object>> it = dpsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            entry.getKey();
            entry.getValue();
        }
        for (BLEDpBean b : bleDpBeans) {
            Object value = b.getType() == 4 ?
                    b.getDpValueEnum(map.get(String.valueOf(b.getId())))
                    : b.getDpValueExceptEnum();
            dpsMap.put(String.valueOf(b.getId()), value);
        }
        return dpsMap;
    }

    /**
     * Returns null when there is no channel or the channel holds no dp response yet; buildDps
     * treats null as an empty list.
     */
    private List<BLEDpBean> getDpListByDevId(String devId) {
        BleChannel bleChannel = findTaskByDevId(devId);
        List<BLEDpBean> bleDpBeans = null;
        if (bleChannel != null) {
            BLEDpResponseBean bleDpResponseBean = bleChannel.getLastDpResponse();
            if (bleDpResponseBean != null) {
                bleDpBeans = bleDpResponseBean.getDpList();
            }
        }
        return bleDpBeans;
    }

    /**
     * 是否达到连接数上限, 通过限制保证连接稳定性
     *
     * @return
     */
    private synchronized boolean isReachMaxConnect() {
        // Counts channels that have a devId and are connected or online; a channel without a devId
        // never counts. Example: with the cap at 4, three connected and one online give 4 and
        // return true.
        int count = 0;
        //筛选已经连接好的设备
        for (BleChannel task : connectTaskMap.values()) {
            if (!TextUtils.isEmpty(task.getDevId()) && (task.isConnected() || task.isOnline())) {
                ++count;
            }
        }
        L.d(TAG, "isReachConnectLimit() called count = " + count);
        return count >= MAX_CONNECT_LIMIT;
    }

    /**
     * Same count as isReachMaxConnect, compared with MAX_CONNECT_HOME_PAGE_LIMIT instead; after
     * construction both caps are 4 or both are 3.
     */
    private synchronized boolean isReachHomePageLimit() {
        int count = 0;
        //筛选已经连接好的设备
        for (BleChannel task : connectTaskMap.values()) {
            if (!TextUtils.isEmpty(task.getDevId()) && (task.isConnected() || task.isOnline())) {
                ++count;
            }
        }
        L.d(TAG, "isReachConnectLimit() called count = " + count);
        return count >= MAX_CONNECT_HOME_PAGE_LIMIT;
    }

    /**
     * 移除最老的连接
     */
    private synchronized void trimConnectTasks() {
        // Ranks channels with connected ones first, newest getLastActiveTime first, then online
        // ones in the same order, and calls connectDevice2 on every channel from index
        // MAX_CONNECT_LIMIT - 1 onward. Example: a cap of 4 with 3 connected and 2 online gives a
        // list of 5, so indices 3 and 4 (both online channels) are called and 3 stay ahead of the
        // cap. Unlike the cap checks, channels without a devId are ranked here too.
        List<BleChannel> futureTasks = new ArrayList<>();
        List<BleChannel> connectedTasks = new ArrayList<>();
        for (BleChannel task : connectTaskMap.values()) {
            if (task.isOnline()) {
                futureTasks.add(task);
            } else if (task.isConnected()) {
                connectedTasks.add(task);
            }
        }

        //根据时间排序已经连接的设备,以最新数据连接,时间大连在前面
        Collections.sort(connectedTasks, new Comparator() {
            @Override
            public int compare(Object l, Object r) {
                BleChannel left = (BleChannel) l;
                BleChannel right = (BleChannel) r;
                return (int) (right.getLastActiveTime() - left.getLastActiveTime());
            }
        });
        Collections.sort(futureTasks, new Comparator() {
            @Override
            public int compare(Object l, Object r) {
                BleChannel left = (BleChannel) l;
                BleChannel right = (BleChannel) r;
                return (int) (right.getLastActiveTime() - left.getLastActiveTime());
            }
        });
        connectedTasks.addAll(futureTasks);
        List<BleChannel> needRemove = null;
        if (connectedTasks.size() >= MAX_CONNECT_LIMIT) {
            //断开排在上限之后的连接，为将要执行的任务让出位置
            needRemove = connectedTasks.subList(MAX_CONNECT_LIMIT - 1, connectedTasks.size());
        }
        if (needRemove != null) {
            for (BleChannel task : needRemove) {
                task.connectDevice2();
            }
        }
    }

    /**
     * Snapshots the online channels before calling connectDevice2 on them, and returns how many
     * there were so startConfigTarget can decide whether to wait.
     */
    private synchronized int stopAllConnectingTasks() {
        L.d(TAG, "deleteAllConnectingDevice() called");
        List<BleChannel> cutTasks = new ArrayList<>();
        for (BleChannel task : connectTaskMap.values()) {
            if (task.isOnline()) {
                cutTasks.add(task);
            }
        }
        for (BleChannel task : cutTasks) {
            task.connectDevice2();
        }
        return cutTasks.size();
    }


    /**
     * Shared by every channel created in startTask2. The handlers below, other than onMessage,
     * remove a uuid's listener list before notifying it, so each listener hears at most one
     * outcome, and finish with scheduleScan.
     */
    public DeviceCallback configCallback = new DeviceCallback() {

        @Override
        public void onMessage(String productId, String message) {
            // Forwards a channel message to the listener registered under this key; an empty key
            // or one with no listener is dropped.
            if (!TextUtils.isEmpty(productId)) {
                BleConnectStatusListener bleConnectStatusListener = connectStatusListeners.get(productId);
                if (bleConnectStatusListener != null) {
                    bleConnectStatusListener.onConnectStatusChanged(productId, message);
                }
            }
        }

        @Override
        public void onDeviceUpdate(String uuid, DeviceBean device) {
            L.i(TAG, "onConfigSuccess() called with: devId = [" + (device == null ? "null" : device.getDevId()) + "], "
                    + "uuid = [" + uuid + "], devName = [" + (device == null ? "null" : device.getName()) + "] isContainConfigListener = " + configListeners.containsKey(uuid));
            // A null device is ignored entirely, so listeners stay registered and no scan is
            // scheduled.
            if (device == null) {
                return;
            }
            // On success the uuid leaves the unbound scan list, the device is published online,
            // and each config listener gets onSuccess once.
            BleScanner.getInstance().removeUnbindDevice(uuid);
            DeviceEventPublisher.postOnlineStatus(device.getDevId(), true);
            List<ITuyaBleConfigListener> listeners = configListeners.remove(uuid);
            if (listeners != null && listeners.size() > 0) {
                for (ITuyaBleConfigListener listener : listeners) {
                    listener.onSuccess(device);
                }
            }
            //日志
            MeshLogReporter.reportBluetoothState(device.getDevId(), true);
            scheduleScan();
        }


        @Override
        public void onReportResult(String devId, String uuid, String name, boolean expand, String errorCode, String errorMsg, Object payload) {
            L.e(TAG, "onError() called with: devId = [" + devId + "], uuid = [" + uuid + "], devName = [" + name + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
            // Code 206 re-queues the device by devId, with expand as isShake, and leaves its
            // config listeners registered for the retry. Any other code publishes the device
            // offline, then fails and removes the listeners.
            if (TextUtils.equals(errorCode, ErrorCode.toDeviceCode(206))) {
                // 该错误码下重新加入连接队列再尝试一次
                connectDevice(devId, expand);
            } else {
                DeviceEventPublisher.postOnlineStatus(devId, false);
                if (!TextUtils.isEmpty(devId)) {
                    MeshLogReporter.reportBluetoothState(devId, false);
                }
                List<ITuyaBleConfigListener> listeners = configListeners.remove(uuid);
                if (listeners != null && listeners.size() > 0) {
                    for (ITuyaBleConfigListener listener : listeners) {
                        listener.onFail(errorCode, errorMsg, payload);
                    }
                }
            }
            scheduleScan();
        }

        @Override
        public void onStatusChange(String devId, String uuid, String name, boolean force) {
            L.e(TAG, "mConfigListener onDisConnect devId " + devId + " isOtaOver:" + force);
            // Handled as a disconnect whatever the force flag: the device is published offline and
            // any pending config listeners fail with code 208.
            DeviceEventPublisher.postOnlineStatus(devId, false);
            if (!TextUtils.isEmpty(devId)) {
                MeshLogReporter.reportBluetoothState(devId, false);
            }
            List<ITuyaBleConfigListener> listeners = configListeners.remove(uuid);
            if (listeners != null && listeners.size() > 0) {
                for (ITuyaBleConfigListener listener : listeners) {
                    listener.onFail(
                            ErrorCode.toDeviceCode(208),
                            ErrorCode.getErrorDescription(208),
                            null);
                }
            }
            scheduleScan();
        }
    };


}
