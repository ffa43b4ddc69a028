/*
 * Keeps one shared registry of Bluetooth device tasks keyed by uuid and decides which devices to
 * connect, when, and how many at once. Connect requests arrive as devId lists or as config
 * requests for unbound scan results, and each becomes a target bean. Targets with a known address
 * and type start at once through startTask3; the rest wait in targetDevices until the scanner's
 * bind-list callback matches them to scan results or the scan timeout clears them. A single shared
 * callback object sends each task's success, error and disconnect events to the per-uuid config
 * listeners and status listeners, then re-arms the scan timeout. Forced requests reset older tasks
 * to stay under MAX_CONNECT_LIMIT, normal ones are skipped once MAX_CONNECT_HOME_PAGE_LIMIT is
 * reached, and delayed starts run on a main-thread handler. The remaining public methods find a
 * device's task and pass data-point, upgrade, data-channel, RSSI and raw write calls to it.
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
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.utils.BluetoothLog;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.sdk.blelib.utils.StringUtils;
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
 * The maps are ConcurrentHashMap and the target list is a synchronized list, and the methods that
 * count or reset tasks are synchronized on this instance, because the same collections are reached
 * from public calls, task callbacks and handler runnables.
 */
public class ConnectManager {
    public static final String TAG = "tyble_ConnectManager";
    /**
     * Devices waiting to be started; entries are added only through addTargetDevice2, which first
     * drops any entry with the same uuid, and the list is emptied by timeoutRunnable, clearTargets
     * and addConnectTask3.
     */
    public List<TargetDeviceBean> targetDevices;
    /**
     * Time and JSON of the last accepted addConnectTask2 call, used to drop an identical request
     * repeated within five seconds.
     */
    public long lastAddConnectTime = 0;
    public String lastAddConnectIdJson = "";
    /**
     * Volatile so the double-checked locking in getInstance does not hand out a partly built
     * instance.
     */
    public static volatile ConnectManager instance;
    /**
     * Bound to the main looper, so every delayed start, delayed reset and the scan timeout below
     * run on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    // 连接设备任务
    public Map<String, BleDevice> connectTasks;
    // 配网的设备
    public Map<String, List<ITuyaBleConfigListener>> configListeners;
    /**
     * One status listener per uuid; adding another for the same uuid replaces the first.
     */
    public Map<String, BleConnectStatusListener> statusListeners;
    /**
     * Both limits start at 4 and are rewritten by the constructor from the phone brand and model;
     * being static, each construction sets them again.
     */
    public static int MAX_CONNECT_LIMIT = 4;
    public static int MAX_CONNECT_HOME_PAGE_LIMIT = 4;
    /**
     * Lifetime in milliseconds of the pending target list, separate from the scanner's own timeout
     * taken from getMaxScanTimeout.
     */
    public static final int SCAN_TIMEOUT_MS = 100000;

    /**
     * The null check outside the lock skips synchronization once the instance exists; the second
     * check inside stops two threads that both saw null from creating two instances.
     */
    public static ConnectManager getInstance() {
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    public ConnectManager() {
        targetDevices = Collections.synchronizedList(new ArrayList<TargetDeviceBean>());
        connectTasks = new ConcurrentHashMap<>();
        configListeners = new ConcurrentHashMap<>();
        statusListeners = new ConcurrentHashMap<>();
        // Raises the Bluetooth library's log level only when the SDK reports debug mode.
        if (TuyaSdk.isDebug()) {
            BluetoothLog.setLogLevel(3);
        }
        // Registering here ties every change of the scanner's bound-device list to
        // matchScanResultAndTask2, which is how waiting targets get started.
        BleDeviceScanner.getInstance().setListener(new BleDeviceScanner.BindListListener() {
            @Override
            public void onBindListChanged() {
                L.i(TAG, "onBindDeviceListUpdate: ");
                matchScanResultAndTask2();
            }
        });

        // Two brand names lower both limits to 3, but a model containing any entry of the region
        // code list restores 4; a model matching no entry keeps 3, and any other brand keeps 4.
        String model = android.os.Build.MODEL;
        String brand = Build.BRAND;
        // An empty brand or model leaves the limits at their current values.
        if (!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
            brand = brand.toUpperCase();
            String upperModel = model.toUpperCase();
            //华为、荣耀机型默认最多同时连接三个蓝牙设备
            if (brand.contains("HUAWEI") || brand.contains("HONOR")) {
                MAX_CONNECT_LIMIT = 3;
                MAX_CONNECT_HOME_PAGE_LIMIT = 3;
                List<String> regionCodeList = new ArrayList<>(Arrays.asList(CountryCodes.REGION_CODES));
                for (String regionCode : regionCodeList) {
                    if (upperModel.contains(regionCode)) {
                        MAX_CONNECT_LIMIT = 4;
                        MAX_CONNECT_HOME_PAGE_LIMIT = 4;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops every pending target and stops scanning while keeping the scan cache, so a scan result
     * that arrives later can no longer match an old request.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.d(TAG, "taskEffectiveTimeout: ");
            handler.removeCallbacks(timeoutRunnable);
            targetDevices.clear();
            BleDeviceScanner.getInstance().stopScanKeepCache();
        }
    };

    /**
     * Arms or cancels the target timeout depending on what is still pending; it is called after
     * each config callback and after startMatchedTasks.
     */
    private void scheduleScanTimeout() {
        L.d(TAG, "scanForTargetDevice  size = " + targetDevices.size()
                + ",isInConfig = " + isAnyInConfig());
        // With nothing pending, only the timeout is cancelled and the scanner is left as it is.
        if (targetDevices.isEmpty()) {
            handler.removeCallbacks(timeoutRunnable);
        } else {
            // While any task is paired no scan is started and the timeout is not re-posted, so
            // pending targets wait until the next call finds no paired task.
            if (!isAnyInConfig()) {
                BleDeviceScanner.getInstance().startScanWithTimeout(getMaxScanTimeout());
                // Removing before posting keeps at most one timeout queued, so each call restarts
                // the 100000 ms window instead of stacking runnables.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, SCAN_TIMEOUT_MS);
            }
        }
    }

    /**
     * Builds a fresh target for a device that failed with the retry error and queues it in
     * targetDevices; it is started later only by a scan match, and a negative bind state from
     * TargetDeviceFactory drops the request.
     */
    private void connectDevice(String devId, boolean reconnect) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        int deviceType = TargetDeviceFactory.getBindState(deviceBean);
        if (deviceType < 0) {
            return;
        }
        TargetDeviceBean target = BleConnectHelper.buildConnectTargetBean(deviceBean, reconnect);
        addTargetDevice2(target);
    }

    /**
     * Attached to every BleDeviceController2 task this class creates; it turns task events into
     * config-listener callbacks, online events and log reports.
     */
    public ConfigListener taskCallback = new ConfigListener() {

        @Override
        public void onStatusChanged(String uuid, String status) {
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            BleConnectStatusListener listener = statusListeners.get(uuid);
            if (listener != null) {
                listener.onConnectStatusChanged(uuid, status);
            }
        }

        // A null device bean ends the call after logging, so listeners for that uuid stay
        // registered and are not told of success.
        @Override
        public void onConfigSuccess(String uuid, DeviceBean deviceBean) {
            L.i(TAG, "onConfigSuccess() called with: devId = [" +
                    (deviceBean == null ? "null" : deviceBean.getDevId()) + "], uuid = [" + uuid
                    + "], devName = [" + (deviceBean == null ? "null" : deviceBean.getName()) + "] isContainConfigListener = " + configListeners.containsKey(uuid));
            if (deviceBean == null) {
                return;
            }
            BleDeviceScanner.getInstance().removeUnbindDevice(uuid);
            EventPublisher.postDeviceOnline(deviceBean.getDevId(), true);
            // Removing the list before calling it means each listener gets at most one result per
            // config attempt; later events for the same uuid find nothing.
            List<ITuyaBleConfigListener> listeners = configListeners.remove(uuid);
            if (listeners != null && listeners.size() > 0) {
                for (ITuyaBleConfigListener listener : listeners) {
                    listener.onSuccess(deviceBean);
                }
            }
            MeshLogReporter.reportBluetoothState(deviceBean.getDevId(), true);
            scheduleScanTimeout();
        }

        // On the error mapped the same as code 206 the device is queued again through
        // connectDevice and the config listeners are kept for the next attempt; any other code
        // marks the device offline and fails every pending listener.
        @Override
        public void onError(String devId, String uuid, String deviceName, boolean fromCache, int errorCode, String errorMsg, Object data) {
            L.e(TAG, "onError() called with: devId = [" + devId + "], uuid = [" + uuid + "], devName = [" + deviceName + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
            String errorCodeStr = ErrorCode.toDeviceCode(errorCode);
            if (TextUtils.equals(errorCodeStr, ErrorCode.toDeviceCode(206))) {
                connectDevice(devId, fromCache);
            } else {
                EventPublisher.postDeviceOnline(devId, false);
                if (!TextUtils.isEmpty(devId)) {
                    // The log report is skipped for an empty devId, but the offline event is still
                    // posted with it.
                    MeshLogReporter.reportBluetoothState(devId, false);
                }
                List<ITuyaBleConfigListener> listeners = configListeners.remove(uuid);
                if (listeners != null && listeners.size() > 0) {
                    for (ITuyaBleConfigListener listener : listeners) {
                        listener.onFail(ErrorCode.toDeviceCode(errorCode), errorMsg, data);
                    }
                }
            }
            scheduleScanTimeout();
        }

        // A disconnect is reported to pending config listeners as a failure with code 208,
        // whatever isOtaOver says.
        @Override
        public void onDisconnect(String devId, String uuid, String deviceName, boolean isOtaOver) {
            L.e(TAG, "mConfigListener onDisConnect devId " + devId + " isOtaOver:" + isOtaOver);
            EventPublisher.postDeviceOnline(devId, false);
            if (!TextUtils.isEmpty(devId)) {
                MeshLogReporter.reportBluetoothState(devId, false);
            }
            List<ITuyaBleConfigListener> listeners = configListeners.remove(uuid);
            if (listeners != null && listeners.size() > 0) {
                for (ITuyaBleConfigListener listener : listeners) {
                    listener.onFail(ErrorCode.toDeviceCode(208), ErrorCode.getErrorDescription(208), null);
                }
            }
            scheduleScanTimeout();
        }

    };

    /**
     * Scan time is the largest scanTimeout among pending targets with a floor of 30000 ms; targets
     * with 45000 and 10000 give 45000, and an empty list gives 30000.
     */
    private int getMaxScanTimeout() {
        int max = 30000;
        for (TargetDeviceBean bean : targetDevices) {
            max = bean.scanTimeout > max ? bean.scanTimeout : max;
        }
        return max;
    }

    /**
     * Removes every target with the same uuid before adding, so a repeated request replaces the
     * old bean instead of adding a second entry.
     */
    private void addTargetDevice2(TargetDeviceBean device) {
        // remove old same target
        Iterator<TargetDeviceBean> iterator = targetDevices.iterator();
        while (iterator.hasNext()) {
            TargetDeviceBean bean = iterator.next();
            if (TextUtils.equals(bean.uuid, device.uuid)) {
                iterator.remove();
            }
        }
        targetDevices.add(device);
        L.d(TAG, "addTargetDevice() size = [" + targetDevices.size() + "], target.devId = [" + device.devId + "], target.deviceName = [" + device.deviceName + "], target.address = [" + device.address
                + "] ");
    }

    /**
     * Matches on uuid and removes only the first match, which is enough because addTargetDevice2
     * keeps one entry per uuid.
     */
    private void removeTargetDevice(String devMac) {
        Iterator<TargetDeviceBean> iterator = targetDevices.iterator();
        while (iterator.hasNext()) {
            TargetDeviceBean bean = iterator.next();
            if (TextUtils.equals(bean.uuid, devMac)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Keeps one list per uuid and adds a listener only if the same object is not already there, so
     * registering twice does not give double callbacks.
     */
    private void addConfigListener(String uuid, ITuyaBleConfigListener listener) {
        List<ITuyaBleConfigListener> configListenerList = configListeners.get(uuid);
        if (configListenerList == null) {
            configListenerList = new ArrayList<>();
        }
        if (!configListenerList.contains(listener)) {
            configListenerList.add(listener);
        }
        this.configListeners.put(uuid, configListenerList);
    }

    /**
     * Scanning is stopped before anything else, keeping its cache, so the device is not scanned
     * while the config path starts.
     */
    private void startBeaconConfig2(BLEScanDevBean scanDevBean) {
        BleDeviceScanner.getInstance().stopScanKeepCache();
        L.d(TAG, "startBeaconConfig() called with: scanDevBean = [" + scanDevBean + "]");
        BleDevice task = getTask(scanDevBean.devUuId);
        // A stored task whose getState() differs from the scanned device type is thrown away and
        // replaced by a new handler for that type.
        if (task != null && task.getState() != scanDevBean.deviceType) {
            connectTasks.remove(scanDevBean.devUuId);
            task = null;
        }
        if (task == null) {
            task = DpHandlerFactory.createHandler(scanDevBean.deviceType);
            // Only BleDeviceController2 tasks get the shared callback; any other type has it
            // removed, so its events do not reach configListeners.
            if (task instanceof BleDeviceController2) {
                task.addConnectListener(taskCallback);
            } else {
                task.removeConnectListener(taskCallback);
            }
            connectTasks.put(scanDevBean.devUuId, task);
        } else if (task.isConnected()) {
            // 盲配已连接不再需要连接
            return;
        }
        // Only a BeaconConfigController is configured here, with the current home id and the scan
        // bean; other task types stay in connectTasks without being started by this method.
        if (task instanceof BeaconConfigController) {
            ((BeaconConfigController) task).setConfig(TuyaBleManager.INSTANCE.getHomeId(), scanDevBean, null);
            task.release();
        }
    }

    /**
     * Builds a target directly from the unbound scan result, so it can start without waiting for
     * the scanner's bind-list callback.
     */
    private void startScanDeviceConnect(BLEScanDevBean scanDevBean, Map<String, Object> params) {
        TargetDeviceBean target = new TargetDeviceBean();
        target.uuid = scanDevBean.devUuId;
        target.productId = scanDevBean.productId;
        target.deviceType = scanDevBean.deviceType;
        target.address = scanDevBean.address;
        target.deviceName = scanDevBean.deviceName;
        target.isBind = scanDevBean.isBind;
        target.isShare = scanDevBean.isShare;
        target.isDirectly = false;
        target.params = params;
        // The type and address are saved before the connect so the device type can be looked up
        // later by uuid.
        saveDeviceTypeInfo(target.uuid, target.deviceType, target.address);
        BleDeviceScanner.getInstance().stopScanKeepCache();
        // First every paired task is reset; if the limit is still reached, excess tasks are reset
        // too and existSize is raised so a delay is used even when no paired task was found.
        int existSize = deleteAllConnectingDevice2();
        if (isReachConnectLimit2()) {
            disconnectExcessTasks();
            existSize++;
        }
        // After any reset the start waits 1500 ms, otherwise it runs at once; for example two
        // paired tasks reset gives existSize 2 and a 1500 ms delay, while no reset and no limit
        // gives 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passing true makes startTask3 call release() instead of stopScan() on a
                // BleDeviceController2 task.
                startTask3(target, true);
            }
        }, existSize > 0 ? 1500 : 0);
    }

    /**
     * Only types 100, 200, 300 and 400 are stored, as the type, a hash sign and the address, so
     * type 200 becomes "200#" followed by the address; any other type writes nothing.
     */
    private void saveDeviceTypeInfo(String uuid, int deviceType, String mac) {
        if (deviceType == 100 || deviceType == 200 || deviceType == 300 || deviceType == 400) {
            DataKV.INSTANCE.saveV(uuid, deviceType + "#" + mac);
        }
    }

    /**
     * Merges the device's cached data points with the dp list read from its task; a local value
     * for an id overwrites the cached one, so cached {"1": true, "2": 5} and a local id 2 with
     * value 7 give {"1": true, "2": 7}.
     */
    private Map<String, Object> mergeDpValues(List<BLEDpBean> locals, DeviceBean deviceBean) {
        Map<String, Object> dps = deviceBean != null ? deviceBean.getDps() : null;
        Map<String, SchemaBean> schemaMap = deviceBean != null ? deviceBean.getSchemaMap() : null;
        // Null inputs become empty collections, so with no device bean and no local list the
        // result is an empty map.
        if (locals == null) {
            locals = new ArrayList<>();
        }
        if (dps == null) {
            dps = new HashMap<>();
        }
        if (schemaMap == null) {
            schemaMap = new HashMap<>();
        }
        for (Map.Entry<String, Object> entry : dps.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
        }
        for (BLEDpBean bleDpBean : locals) {
            Object value;
            // Type 4 values go through getDpValueEnum with the schema stored under the same id
            // string, which may be null when the schema map lacks that id; other types use
            // getDpValueExceptEnum.
            if (bleDpBean.getType() == 4) {
                value = bleDpBean.getDpValueEnum(schemaMap.get(String.valueOf(bleDpBean.getId())));
            } else {
                value = bleDpBean.getDpValueExceptEnum();
            }
            dps.put(String.valueOf(bleDpBean.getId()), value);
        }
        return dps;
    }


    /**
     * Returns null when no task has this uuid or the task has no dp response; mergeDpValues treats
     * that null as an empty list.
     */
    private List<BLEDpBean> getDpList(String uuid) {
        BleDevice task = getTaskByUuid(uuid);
        if (task != null) {
            BLEDpResponseBean response = task.getDpResponse();
            if (response != null) {
                return response.getDpList();
            }
        }
        return null;
    }

    /**
     * Counts tasks with a non-empty getUuid2() that are connected or paired; used for normal
     * requests, which are skipped rather than making room when the count reaches
     * MAX_CONNECT_HOME_PAGE_LIMIT.
     */
    private synchronized boolean isReachHomePageLimit() {
        int count = 0;
        for (BleDevice t : connectTasks.values()) {
            if (!TextUtils.isEmpty(t.getUuid2()) && (t.isConnected() || t.isPaired())) {
                count++;
            }
        }
        L.d(TAG, "isReachConnectLimit() called count = " + count);
        return count >= MAX_CONNECT_HOME_PAGE_LIMIT;
    }

    /**
     * Same count as isReachHomePageLimit, compared with MAX_CONNECT_LIMIT; used before forced and
     * config starts, whose callers free slots with disconnectExcessTasks when it returns true.
     */
    private synchronized boolean isReachConnectLimit2() {
        int count = 0;
        for (BleDevice t : connectTasks.values()) {
            if (!TextUtils.isEmpty(t.getUuid2()) && (t.isConnected() || t.isPaired())) {
                count++;
            }
        }
        L.d(TAG, "isReachConnectLimit() called count = " + count);
        return count >= MAX_CONNECT_LIMIT;
    }

    /**
     * True as soon as any task reports isPaired(); used to hold back the scan and its timeout
     * while a pairing is running.
     */
    private boolean isAnyInConfig() {
        for (BleDevice t : connectTasks.values()) {
            if (t.isPaired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike getTask, which reads the map by key, this walks every task and matches getUuid2(),
     * returning the first match or null.
     */
    private BleDevice getTaskByUuid(String uuid) {
        for (BleDevice task : connectTasks.values()) {
            if (TextUtils.equals(task.getUuid2(), uuid)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Resets tasks until at most MAX_CONNECT_LIMIT - 1 paired or connected tasks remain, leaving
     * room for one new connection.
     */
    private synchronized void disconnectExcessTasks() {
        List<BleDevice> connectedList = new ArrayList<>();
        List<BleDevice> inConfigList = new ArrayList<>();
        for (BleDevice bleDevice : connectTasks.values()) {
            // A task that is both paired and connected counts only as paired.
            if (bleDevice.isPaired()) {
                inConfigList.add(bleDevice);
            } else if (bleDevice.isConnected()) {
                connectedList.add(bleDevice);
            }
        }

        // Both lists are sorted newest start time first, so the oldest tasks sit at the end of
        // each list.
        Collections.sort(connectedList, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice o1, BleDevice o2) {
                return (int) (o2.getStartTime() - o1.getStartTime());
            }
        });

        Collections.sort(inConfigList, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice o1, BleDevice o2) {
                return (int) (o2.getStartTime() - o1.getStartTime());
            }
        });
        // Paired tasks are placed after connected ones, so they are reset before any connected
        // task.
        connectedList.addAll(inConfigList);
        List<BleDevice> destroyList = null;
        // With a limit of 4, three connected and two paired tasks give a list of five, and indexes
        // 3 and 4, the two paired tasks, are reset; five connected and none paired reset the two
        // oldest connected; three tasks in total reset nothing.
        if (connectedList.size() >= MAX_CONNECT_LIMIT) {
            destroyList = connectedList.subList(MAX_CONNECT_LIMIT - 1, connectedList.size());
        }
        if (destroyList != null) {
            for (BleDevice task : destroyList) {
                task.resetDevice();
            }
        }
    }

    /**
     * 重置所有配网中的任务
     *
     * @return 被重置的任务数
     */
    private synchronized int deleteAllConnectingDevice2() {
        // Resets every paired task and returns how many there were, which callers use to choose
        // between starting at once and waiting 1500 ms.
        L.d(TAG, "deleteAllConnectingDevice() called");
        List<BleDevice> inConfigList = new ArrayList<>();
        for (BleDevice t : connectTasks.values()) {
            if (t.isPaired()) {
                inConfigList.add(t);
            }
        }
        for (BleDevice task : inConfigList) {
            task.resetDevice();
        }
        return inConfigList.size();
    }

    /**
     * 释放连接蓝牙连接
     */
    public void releaseTasks(final List<BleConnectBuilder> releaseDevices) {
        // Entries with an empty devId, an unknown device or a device with no product bean are
        // skipped; for the rest, the task stored under the device's uuid is reset.
        for (final BleConnectBuilder builder : releaseDevices) {
            if (TextUtils.isEmpty(builder.getDevId())) {
                continue;
            }
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(builder.getDevId());
            if (deviceBean == null || deviceBean.getProductBean() == null) {
                continue;
            }
            final BleDevice device = connectTasks.get(deviceBean.uuid);
            if (device != null) {
                // A FORCE release is delayed by the builder's scanTimeout before the reset; any
                // other level resets at once.
                if (builder.getLevel() == BleConnectBuilder.Level.FORCE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            device.resetDevice();
                        }
                    }, builder.getScanTimeout());
                } else {
                    device.resetDevice();
                }
            }
        }
    }


    /**
     * 释放连接蓝牙连接
     */
    public void releaseTasksByDevIds(final List<String> devIds) {
        // Same as releaseTasks but keyed by devId strings and limited to devices that report
        // isBluetooth(); each reset happens at once.
        for (String devId : devIds) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean == null || deviceBean.getProductBean() == null || !deviceBean.isBluetooth()) {
                continue;
            }
            final BleDevice device = connectTasks.get(deviceBean.uuid);
            if (device != null) {
                device.resetDevice();
            }
        }
    }

    /**
     * @param idJson devId 的 JSON 数组
     */
    public void addConnectTask2(String idJson) {
        L.i(TAG, "addConnectTask() called with: idJson = [" + idJson + "]");
        // With Bluetooth off the request is dropped without updating the repeat check, so the same
        // JSON is accepted once Bluetooth is on.
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }
        // An identical JSON string within 5000 ms of the last accepted one is ignored; calls at 0
        // ms and 3000 ms with the same string run only the first, while a third at 6000 ms runs.
        if (System.currentTimeMillis() - lastAddConnectTime < 5 * 1000 && TextUtils.equals(lastAddConnectIdJson, idJson)) {
            L.e(TAG, "addConnectTask: repeat task, ignore !");
            return;
        }
        lastAddConnectTime = System.currentTimeMillis();
        lastAddConnectIdJson = idJson;
        // Each devId becomes a NORMAL, direct-connect builder, so these requests never reset other
        // tasks to make room.
        List<String> ids = JSONArray.parseArray(idJson, String.class);
        List<BleConnectBuilder> idList = new ArrayList<>(ids.size());
        for (String id : ids) {
            idList.add(new BleConnectBuilder().setDevId(id).setLevel(BleConnectBuilder.Level.NORMAL).setDirectConnect(true));
        }
        addConnectTask3(idList);
    }

    /**
     * Turns a batch of connect builders into targets and starts them, after resetting paired tasks
     * first when the batch contains a forced request.
     */
    public void addConnectTask3(final List<BleConnectBuilder> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        L.d(TAG, "addConnectTask: builderList size = " + list.size());
        // Pending targets and their timeout are cleared before the Bluetooth check, so a new batch
        // discards the previous batch even when Bluetooth is off.
        targetDevices.clear();
        handler.removeCallbacks(timeoutRunnable);
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }
        // 配网中的设备
        List<BleDevice> connectedAndInConfigList = new ArrayList<>();
        // Collects paired tasks as candidates for reset; forced requests for devices already
        // paired are removed from it below so their own pairing is kept.
        for (BleDevice bleDevice : connectTasks.values()) {
            if (bleDevice.isPaired()) {
                connectedAndInConfigList.add(bleDevice);
            }
        }
        L.d(TAG, "addConnectTask() called with: inConfigList = [" + connectedAndInConfigList.size() + "]");
        boolean isForce = false;
        List<TargetDeviceBean> matchList = new ArrayList<>();
        for (BleConnectBuilder builder : list) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(builder.getDevId());
            int deviceType = TargetDeviceFactory.getBindState(deviceBean);
            if (deviceType >= 0 && deviceBean != null) {
                BleDevice t = getTask(deviceBean.getUuid());
                // Devices whose task is already paired or connected are not started again.
                if (t != null && (t.isPaired() || t.isConnected())) {
                    L.d(TAG, "addConnectTask: already in pairing or paired ");
                    if (builder.getLevel() == BleConnectBuilder.Level.FORCE && t.isPaired()) {
                        //强制连接，已经在配网中了 就不需要删除
                        connectedAndInConfigList.remove(t);
                        L.d(TAG, "addConnectTask() called with: inConfigList2 = [" + connectedAndInConfigList.size() + "]");
                    }
                    continue;
                }
                TargetDeviceBean target;
                // For bind state 1 only a FORCE request builds a target, marked with
                // bleRequestConn; non-forced requests for that state are skipped.
                if (deviceType == 1) {
                    if (builder.getLevel() == BleConnectBuilder.Level.FORCE) {
                        target = BleConnectHelper.buildNormalTargetBean(deviceBean);
                        target.bleRequestConn = true;
                    } else {
                        continue;
                    }
                } else {
                    // Other states use buildTargetBean for direct-connect builders and
                    // buildNormalTargetBean otherwise.
                    if (builder.isDirectConnect()) {
                        target = BleConnectHelper.buildTargetBean(deviceBean);
                    } else {
                        target = BleConnectHelper.buildNormalTargetBean(deviceBean);
                    }
                }
                target.level = builder.getLevel();
                target.scanTimeout = builder.getScanTimeout();
                target.autoConnect = builder.isAutoConnect();
                if (target.level == BleConnectBuilder.Level.FORCE) {
                    isForce = true;
                }
                matchList.add(target);
            }
        }
        //强制连接时先重置配网中的连接，延时后再开始连接
        int delay = 0;
        // When at least one forced target exists and paired tasks remain in the list, those tasks
        // are reset and the start waits 1500 ms; otherwise it runs at once.
        if (isForce && connectedAndInConfigList.size() > 0) {
            delay = connectedAndInConfigList.size();
            for (BleDevice task : connectedAndInConfigList) {
                task.resetDevice();
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMatchedTasks(matchList);
            }
        }, delay > 0 ? 1500 : 0);
    }


    /**
     * Unlike timeoutRunnable this calls stopScan rather than stopScanKeepCache, and it leaves any
     * queued timeout in place.
     */
    public void clearTargets() {
        this.targetDevices.clear();
        BleDeviceScanner.getInstance().stopScan();
    }

    /**
     * Runs when the scanner's bound-device list changes; every target whose uuid matches a cached
     * bound scan result gets that result's type, address, bind and share flags and is started.
     */
    private synchronized void matchScanResultAndTask2() {
        List<BLEScanDevBean> deviceList = DeviceScanCache.INSTANCE.mBindDeviceList;
        // An empty bound list means nothing can match, so the scan keeps running and targets stay
        // pending.
        if (deviceList.size() == 0) {
            return;
        }
        List<TargetDeviceBean> matchList = new ArrayList<>();
        for (BLEScanDevBean scanDevBean : deviceList) {
            L.i(TAG, "mac: " + scanDevBean.address);
            for (TargetDeviceBean target : targetDevices) {
                if (TextUtils.equals(scanDevBean.devUuId, target.uuid)) {
                    target.deviceType = scanDevBean.deviceType;
                    target.address = scanDevBean.address;
                    target.isBind = scanDevBean.isBind;
                    target.isShare = scanDevBean.isShare;
                    target.isDirectly = false;
                    saveDeviceTypeInfo(target.uuid, target.deviceType, target.address);
                    // A target matching several scan entries with the same uuid is added once per
                    // entry.
                    matchList.add(target);
                }
            }
        }
        L.i(TAG, "matchScanResultAndTask() called " + " matchList = " + matchList);
        if (!matchList.isEmpty()) {
            BleDeviceScanner.getInstance().stopScanKeepCache();
            // Matched targets leave the pending list before starting; startMatchedTasks puts back
            // any that still lack an address or have type -1.
            targetDevices.removeAll(matchList);
            startMatchedTasks(matchList);
        }
    }


    /**
     * Orders targets, sends back to the pending list those that cannot start yet, and starts the
     * rest under the connection limits.
     */
    private void startMatchedTasks(List<TargetDeviceBean> tasks) {
        if (tasks.size() == 0) {
            return;
        }

        // Sorts by updateTime, largest first; equal times keep their order.
        Collections.sort(tasks, new Comparator<TargetDeviceBean>() {
            @Override
            public int compare(TargetDeviceBean o1, TargetDeviceBean o2) {
                return o2.updateTime > o1.updateTime ? 1 : (o2.updateTime == o1.updateTime ? 0 : -1);
            }
        });

        List<TargetDeviceBean> newTasks = new ArrayList<>();
        for (TargetDeviceBean task : tasks) {
            // A target with no address or a type of -1 cannot be connected yet, so it waits in
            // targetDevices for a scan match.
            if (TextUtils.isEmpty(task.address) || task.deviceType == -1) {
                addTargetDevice2(task);
                continue;
            }
            // Each forced target is inserted at the head, so forced targets run first and in
            // reverse sorted order: A (30) and B (20) sort as A, B but run as B, A, ahead of any
            // normal target.
            if (task.level == BleConnectBuilder.Level.FORCE) {
                newTasks.add(0, task);
            } else {
                newTasks.add(task);
            }
        }
        for (final TargetDeviceBean target : newTasks) {
            // 强制连接
            if (target.level == BleConnectBuilder.Level.FORCE) {
                // A forced target starts at once below the limit; at the limit excess tasks are
                // reset and the start waits 1500 ms on the handler.
                if (!isReachConnectLimit2()) {
                    startTask3(target, false);
                } else {
                    disconnectExcessTasks();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startTask3(target, false);
                        }
                    }, 1500);
                }
            } else {
                L.i(TAG, "initTargetTaskList: "
                        + " model = " + Build.MODEL + "， 2= " + Build.BRAND
                        + ",MAX_CONNECT_LIMIT =  " + MAX_CONNECT_LIMIT + ", MAX_CONNECT_HOME_PAGE_LIMIT = " + MAX_CONNECT_HOME_PAGE_LIMIT);
                // A normal target at the home-page limit is dropped with a warning and not queued
                // again.
                if (!isReachHomePageLimit()) {
                    startTask3(target, false);
                } else {
                    L.w(TAG, "initTargetTaskList: connect task is full, please wait " + target.uuid + ", name = " + target.deviceName);
                }
            }
        }
        // Arms the scan timeout for targets sent back to the pending list, or cancels it if none
        // are left.
        scheduleScanTimeout();
    }

    /**
     * Reads connectTasks by key; a null, empty or blank uuid returns null without touching the
     * map.
     */
    public BleDevice getTask(String uuid) {
        if (StringUtils.isBlank(uuid)) {
            return null;
        }
        return connectTasks.get(uuid);
    }

    /**
     * Returns the stored task unless its getState() differs from the requested type, in which case
     * a new handler for that type replaces it; only a BleDeviceController2 gets the shared
     * callback.
     */
    public BleDevice getOrCreateTask(String uuid, int deviceType) {
        BleDevice task = connectTasks.get(uuid);
        if (task != null && task.getState() != deviceType) {
            connectTasks.remove(uuid);
            task = null;
        }
        if (task == null) {
            task = DpHandlerFactory.createHandler(deviceType);
            if (task instanceof BleDeviceController2) {
                task.addConnectListener(taskCallback);
            } else {
                task.removeConnectListener(taskCallback);
            }
            connectTasks.put(uuid, task);
        }
        return task;
    }

    /**
     * 是否支持5G配网
     */
    public int isSupport5G(String uuid) {
        // Returns 1 only when the uuid is in the unbound scan cache with support5G set; an unknown
        // uuid returns 0, the same as a device without it.
        BLEScanDevBean bleScanDevBean = null;
        for (BLEScanDevBean item : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
            if (TextUtils.equals(uuid, item.devUuId)) {
                bleScanDevBean = item;
                break;
            }
        }
        return bleScanDevBean != null ? (bleScanDevBean.support5G ? 1 : 0) : 0;
    }

    /**
     * 开始连接蓝牙设备
     */
    public void configTuyaBleDevice2(String uuid, final Map<String, Object> params, final ITuyaBleConfigListener configListener) {
        // Only devices present in the unbound scan cache can be configured; an unknown uuid fails
        // the listener at once with code 120 and starts nothing.
        BLEScanDevBean scanDevBean = null;
        for (BLEScanDevBean item : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
            if (TextUtils.equals(uuid, item.devUuId)) {
                scanDevBean = item;
                break;
            }
        }
        L.i(TAG, "configTuyaBleDevice() called with: devUUId = [" + uuid + "], params = [" + params + "], configListener = [" + configListener + "], BLEScanDevBean = " + scanDevBean);
        if (scanDevBean == null) {
            if (configListener != null) {
                configListener.onFail(ErrorCode.toDeviceCode(120), ErrorCode.getErrorDescription(120), null);
            }
            return;
        }
        // The listener is stored before the start so the shared callback can reach it; a null
        // listener means results are only seen through events and status listeners.
        if (configListener != null) {
            addConfigListener(uuid, configListener);
        }
        // Type 500 goes through the beacon config path; every other type connects like a scanned
        // device.
        if (scanDevBean.deviceType == 500) {
            startBeaconConfig2(scanDevBean);
        } else {
            startScanDeviceConnect(scanDevBean, params);
        }
    }

    /**
     * Stops a config only when listeners were registered for the uuid; those listeners are removed
     * first, so they receive no later result.
     */
    public void stopConfig(String uuid) {
        L.d(TAG, "stopConfig: uuid" + uuid);
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        List<ITuyaBleConfigListener> configListeners = this.configListeners.remove(uuid);
        if (configListeners == null || configListeners.size() <= 0) {
            return;
        }
        BleDevice task = getTask(uuid);
        if (task == null) {
            return;
        }
        // A BleDeviceController2 gets stopActivator(); any other task type gets close().
        if (task instanceof BleDeviceController2) {
            task.stopActivator();
        } else {
            task.close();
        }
    }

    /**
     * Gets or creates the task for the target's uuid and hands it the target's fields;
     * synchronized so two starts for one uuid do not create two tasks.
     */
    private synchronized void startTask3(final TargetDeviceBean target, final boolean isDisconnectDevices) {
        L.d(TAG, "startTask() called with: task = [" + target + "]");
        BleDevice task = getTask(target.uuid);
        // A stored task whose getState() differs from the target's type is replaced by a new
        // handler for that type.
        if (task != null && task.getState() != target.deviceType) {
            connectTasks.remove(target.uuid);
            task = null;
        }
        if (task == null) {
            task = DpHandlerFactory.createHandler(target.deviceType);
            if (task instanceof BleDeviceController2) {
                task.addConnectListener(taskCallback);
            } else {
                task.removeConnectListener(taskCallback);
            }
            connectTasks.put(target.uuid, task);
        } else if (task.isConnected()) {
            return;
        }
        // A BleDeviceController2 receives all target fields in a ControllerBean, with isForce set
        // from the FORCE level.
        if (task instanceof BleDeviceController2) {
            task.addController(new ControllerBean.Builder()
                    .directly(target.isDirectly)
                    .isForce(target.level == BleConnectBuilder.Level.FORCE)
                    .address(target.address)
                    .deviceType(target.deviceType)
                    .loginKey(target.localKey)
                    .devId(target.devId)
                    .uuid(target.uuid)
                    .productId(target.productId)
                    .devName(target.deviceName)
                    .isShare(target.isShare)
                    .params(target.params)
                    .setAutoConnect(target.autoConnect)
                    .build());
            // isDisconnectDevices is true only on the config path from startScanDeviceConnect;
            // starts from startMatchedTasks pass false and call stopScan() instead.
            if (isDisconnectDevices) {
                task.release();
            } else {
                task.stopScan();
            }
        } else {
            // Any other task type receives the same fields as arguments to startActivator,
            // including isBind, which the ControllerBean path does not set, and then
            // disconnect2().
            task.startActivator(target.isDirectly,
                    target.level == BleConnectBuilder.Level.FORCE,
                    target.address,
                    target.deviceType,
                    target.localKey,
                    target.devId,
                    target.uuid,
                    target.productId,
                    target.deviceName,
                    target.isBind, target.isShare, target.params);
            task.disconnect2();
        }
    }

    /**
     * An empty devId or no matching task returns without calling the listener.
     */
    public void queryDps(String devId, List<String> subDps, IResultCallback listener) {
        if (TextUtils.isEmpty(devId)) {
            return;
        }
        BleDevice task = getTaskByUuid(devId);
        if (task == null) {
            return;
        }
        task.sendDpList(subDps, listener);
    }

    /**
     * 配网
     */
    public boolean publishDps(String cid, String dps, String uuid, IResultCallback callback) {
        // Finds the task by map key and passes the cid and dps to pairDevice; false means no task,
        // and the callback is then not called.
        L.d(TAG, "publishDps dps " + dps + " uuid " + uuid + " virtualDevId " + cid);
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        BleDevice task = getTask(uuid);
        if (task != null) {
            task.pairDevice(cid, dps, callback);
            return true;
        }
        return false;
    }

    /**
     * Calls queryInfo on the task matched by getUuid2(), then removes the map entry and pending
     * target stored under the task's getUuid().
     */
    public boolean stopDevice(String uuid, IResultCallback callback) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        BleDevice task = getTaskByUuid(uuid);
        if (task == null) {
            return false;
        }
        task.queryInfo(callback);
        connectTasks.remove(task.getUuid());
        removeTargetDevice(task.getUuid());
        return true;
    }

    /**
     * Same flow as stopDevice but calls connect2 with the callback before removing the task and
     * its pending target.
     */
    public boolean cancelDevice(String uuid, IResultCallback callback) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        BleDevice task = getTaskByUuid(uuid);
        if (task == null) {
            return false;
        }
        task.connect2(callback);
        connectTasks.remove(task.getUuid());
        removeTargetDevice(task.getUuid());
        return true;
    }

    /**
     * Looks up the task by map key using devId; returns false without calling the listener when
     * there is none.
     */
    public boolean upgradeDevice(String devId, int type, String code,
                                 String extraFirmwares, OnBleUpgradeListener listener) {
        if (TextUtils.isEmpty(devId)) {
            return false;
        }
        BleDevice task = getTask(devId);
        if (task == null) {
            return false;
        }
        task.upgradeDevice(extraFirmwares, type, code, listener);
        return true;
    }


    /**
     * With no task, a new ChannelDataCache loads the cache key for devId; with a task, its cache
     * is cleared instead.
     */
    public void wakeUpDevice(String devId) {
        if (TextUtils.isEmpty(devId)) {
            return;
        }
        BleDevice task = getTaskByUuid(devId);
        if (task == null) {
            ChannelDataCache starter = new ChannelDataCache();
            starter.loadCacheKey(devId);
        } else {
            task.clearCache();
        }
    }

    /**
     * 获取连接状态
     */
    public int getConnectStatus(String devId) {
        // Returns 12 for a connected task, 11 for a paired but not connected one, and 10 for no
        // task or any other state.
        BleDevice task = getTaskByUuid(devId);
        if (task == null) {
            return 10;
        } else {
            if (task.isConnected()) {
                return 12;
            } else if (task.isPaired()) {
                return 11;
            } else {
                return 10;
            }
        }
    }

    /**
     * Fails with 256 when there is no task and 257 for a command other than "start" or "stop";
     * "start" stores the listener on the task and "stop" calls open().
     */
    public void controlDataChannel(String devId, String command, DataChannelListener listener) {
        BleDevice task = getTaskByUuid(devId);
        if (task != null) {
            if (TextUtils.equals(command, "start")) {
                task.setDataChannelListener(listener);
            } else if (TextUtils.equals(command, "stop")) {
                task.open();
            } else {
                listener.onFail(257, "ERROR_DC_PARAM");
            }
        } else {
            listener.onFail(256, "ERROR_DC_INIT");
        }
    }

    /**
     * Reads devId, command and type from the map only when their values have the expected type, so
     * a missing or wrongly typed value counts as absent.
     */
    public void controlDataChannel(Map<String, Object> params, DataChannelListener listener) {
        String devId = "";
        if (params.get("devId") instanceof String) {
            devId = (String) params.get("devId");
        }
        String command = "";
        if (params.get("command") instanceof String) {
            command = (String) params.get("command");
        }
        int type = -1;
        if (params.get("type") instanceof Integer) {
            type = (Integer) params.get("type");
        }
        // Any absent parameter fails with 205202 before the task lookup; a missing task fails with
        // 256 and an unknown command with 205202.
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(command) || type == -1) {
            if (listener != null) {
                listener.onFail(205202, "PARAM_ERROR");
            }
            return;
        }
        BleDevice task = getTaskByUuid(devId);
        if (task != null) {
            if (TextUtils.equals(command, "start")) {
                task.sendData(devId, type, listener);
            } else if (TextUtils.equals(command, "stop")) {
                task.open();
            } else {
                if (listener != null) {
                    listener.onFail(205202, "PARAM_ERROR");
                }
            }
        } else {
            if (listener != null) {
                listener.onFail(256, "ERROR_DC_INIT");
            }
        }
    }

    /**
     * @return -2 if not connected
     */
    public int getTaskState(String uuid) {
        // Returns the task's retry count only while it is connected; no task or a task not
        // connected gives -2.
        BleDevice task = getTaskByUuid(uuid);
        if (task != null && task.isConnected()) {
            return task.getRetryCount();
        } else {
            return -2;
        }
    }

    /**
     * 读取信号值
     * @param listener  读取信号值回调
     * @return -1：设备不存在
     */
    public int readRssi(String uuid, BleRssiListener listener) {
        // The RSSI request's own return value is passed through; -1 means no task matched the
        // uuid.
        BleDevice task = getTaskByUuid(uuid);
        if (task != null) {
            return task.requestRssi(listener);
        } else {
            return -1;
        }
    }

    /**
     * The same string is used as both the devId for the device bean and the uuid for the task
     * lookup, and the merged map is returned as a JSON object string.
     */
    public String getDeviceDpsJson(String uuid) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(uuid);
        return JSONObject.toJSONString(mergeDpValues(getDpList(uuid), deviceBean));
    }

    /**
     * Without a matching task the listener is not stored, and nothing signals that.
     */
    public void addDataTransferListener(String devId, OnBleDataTransferListener listener) {
        BleDevice task = getTaskByUuid(devId);
        if (task != null) {
            task.addDataTransferListener(listener);
        }
    }

    public void removeDataTransferListener(String devId, OnBleDataTransferListener listener) {
        BleDevice task = getTaskByUuid(devId);
        if (task != null) {
            task.removeDataTransferListener(listener);
        }
    }

    /**
     * Without a matching task the bytes are dropped and the callback is not called.
     */
    public void sendData(String devId, byte[] data, IResultCallback callback) {
        BleDevice task = getTaskByUuid(devId);
        if (task != null) {
            task.writeBytes(data, callback);
        }
    }

    /**
     * Replaces any listener already stored for the uuid; onStatusChanged in the shared callback
     * reads this map.
     */
    public void addStatusListener(String uuid, BleConnectStatusListener listener) {
        statusListeners.put(uuid, listener);
    }

    /**
     * An empty uuid is ignored, so a listener stored under an empty key stays in the map.
     */
    public void removeStatusListener(String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            statusListeners.remove(uuid);
        }
    }

    public void release() {
    }
}
