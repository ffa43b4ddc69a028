/*
 * Keeps one process-wide registry of BLE connection controllers keyed by device uuid, and decides
 * whether each requested device is connected at once, queued until a scan finds it, or
 * disconnected to stay under a connection limit. Connect requests become TargetDeviceBean tasks.
 * Those with a known address and device type go straight to startTask; the rest wait in
 * mTargetDevice while BLEScanner runs, and matchScanResultAndTask starts them when a scan result's
 * uuid matches. Every controller reports back through mConfigListener, which notifies the per-uuid
 * config listeners and per-devId status listeners and then re-evaluates scanning. The remaining
 * public methods look up a controller by uuid or devId and forward dp, OTA, data-channel, RSSI and
 * transfer calls to it.
 */
package com.tuya.sdk.ble.core.open;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.GattCode;
import com.tuya.sdk.ble.core.analysis.BleAnalysisLogUtil;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.channel.ChannelDataCache;
import com.tuya.sdk.ble.core.channel.V2GattCode;
import com.tuya.sdk.ble.core.connect.ConnectControllerFactory;
import com.tuya.sdk.ble.core.connect.IConnectController;
import com.tuya.sdk.ble.core.connect.PhoneConnectSet;
import com.tuya.sdk.ble.core.connect.bean.TargetDeviceBean;
import com.tuya.sdk.ble.core.event.BLEEventSender;
import com.tuya.sdk.ble.core.manager.BLEScanner;
import com.tuya.sdk.ble.core.manager.BLEToolManager;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.DeviceType;
import com.tuya.sdk.ble.core.response.OnBleConfigListener;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.utils.BluetoothUtils;
import com.tuya.smart.android.ble.ITuyaBleConnectorManager;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton whose private constructor registers the Bluetooth-state listener and the scan listener
 * once; only onDestroy unregisters the Bluetooth one.
 */
public class TuyaBleConnectorManager implements ITuyaBleConnectorManager {

    private static final String TAG = "tyble_ConnectManager";

    /**
     * Devices waiting to be found by a scan. The list is synchronized, but code that iterates it
     * still locks on the list itself, as Collections.synchronizedList requires for iteration.
     */
    private List<TargetDeviceBean> mTargetDevice;

    /**
     * Time and raw argument of the last accepted JSON addConnectTask call; an identical string
     * arriving within 5 s of it is dropped.
     */
    private long lastConnectTaskTime = 0L;
    private String lastConnectTaskStr = "";

    /**
     * uuid to controller. Entries are created in startTask and kept after a disconnect, so
     * reconnectAfterBleOpen can re-queue every known device; only removeDevice, resetFactory and a
     * device-type change in startTask remove them.
     */
    private Map<String, IConnectController> controllerMap;

    /**
     * uuid to listeners awaiting a config outcome. Each list is removed as a whole on success, on
     * any error except the retry code, and on disconnect, so each registration hears at most one
     * result.
     */
    private Map<String, List<ITuyaBleConfigListener>> configListenerMap;

    /**
     * Keyed by devId with one listener per device; a second put for the same devId replaces the
     * first.
     */
    private Map<String, BleConnectStatusListener> connectStatusListenerMap;

    private Timer timer;

    /**
     * Not final because the constructor can lower them for some phone brands. FORCE tasks are
     * checked against MAX_CONNECT_LIMIT and NORMAL tasks against MAX_CONNECT_HOME_PAGE_LIMIT.
     */
    private static int MAX_CONNECT_LIMIT = 4;
    private static int MAX_CONNECT_HOME_PAGE_LIMIT = 7;
    /**
     * How long a non-empty scan queue may wait before taskEffectiveTimeout clears it and stops
     * scanning.
     */
    private static final int TASK_EFFECTIVE_TIME = 60 * 1000;
    /**
     * Lets scanTimerForShareDevice schedule its timer only once; nothing here sets it back to
     * false.
     */
    private volatile boolean isShareScanStart = false;

    private static final int SHARE_DEVICE_SCAN_TIMEOUT = 30 * 1000;
    /**
     * A period of 35 s means 30 s of scanning plus a 5 s gap, so each timed scan ends before the
     * next one is requested. The first run comes after 5 s.
     */
    private static final int SHARE_DEVICE_TIMER_PERIOD = SHARE_DEVICE_SCAN_TIMEOUT + 5 * 1000;
    private static final int SHARE_DEVICE_TIMER_DELAY = 5 * 1000;

    private static volatile TuyaBleConnectorManager connector = null;

    /**
     * Main-thread handler. Every delayed task start and the scan timeout are posted here, so
     * removeCallbacksAndMessages(null) in reconnectAfterBleOpen cancels all of them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked locking; connector is volatile so another thread cannot see a partly built
     * instance.
     */
    public static TuyaBleConnectorManager getInstance() {
        if (connector == null) {
            synchronized (TuyaBleConnectorManager.class) {
                if (connector == null) {
                    connector = new TuyaBleConnectorManager();
                }
            }
        }
        return connector;
    }

    private TuyaBleConnectorManager() {
        mTargetDevice = Collections.synchronizedList(new ArrayList<TargetDeviceBean>());
        controllerMap = new ConcurrentHashMap<>();
        configListenerMap = new ConcurrentHashMap<>();
        connectStatusListenerMap = new ConcurrentHashMap<>();
        timer = new Timer();
        BLEToolManager.getInstance().getTool().registerBluetoothStateListener(mBluetoothStateListener);
        // Each time the scanner reports an update to the bound-device results, try to turn queued
        // targets into connect tasks.
        BLEScanner.getInstance().setOnScanListener(new BLEScanner.OnScanListener() {
            @Override
            public void onBindDeviceListUpdate() {
                L.i(TAG, "onBindDeviceListUpdate: ");
                matchScanResultAndTask();
            }
        });

        String model = Build.MODEL;
        String brand = Build.BRAND;

        // A brand matching either checked string starts at limits of 3 and 3, and only a model
        // containing one of the connectLimit7Filter entries restores 4 and 7. The limits are
        // static, so the result applies to the whole process.
        if (!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(model)) {
            brand = brand.toUpperCase();
            model = model.toUpperCase();

            if (brand.contains("HUAWEI") || brand.contains("HONOR")) {
                MAX_CONNECT_LIMIT = 3;
                MAX_CONNECT_HOME_PAGE_LIMIT = 3;
                List<String> whiteList = new ArrayList<>(Arrays.asList(PhoneConnectSet.connectLimit7Filter));
                for (String s : whiteList) {
                    if (model.contains(s)) {
                        MAX_CONNECT_LIMIT = 4;
                        MAX_CONNECT_HOME_PAGE_LIMIT = 7;
                        break;
                    }
                }
            }
        }
    }


    public void init() {

    }

    /**
     * Synchronized on the instance, like startTask and the limit checks. Each queued target whose
     * uuid matches a bound scan result takes that result's type, address and bind flags, is moved
     * out of the queue and is passed to initTargetTaskList.
     */
    private synchronized void matchScanResultAndTask() {
        List<BLEScanDevBean> configDevBeenList = DeviceScanCache.INSTANCE.mBindDeviceList;
        // Nothing has been scanned yet, so there is nothing to match.
        if (configDevBeenList.size() == 0) {
            return;
        }
        List<TargetDeviceBean> matchList = new ArrayList<>();
        for (BLEScanDevBean scanBean : configDevBeenList) {
            L.i(TAG, "mac: " + scanBean.address);
            synchronized (mTargetDevice) {
                for (TargetDeviceBean targetBean : mTargetDevice) {
                    if (TextUtils.equals(scanBean.devUuId, targetBean.uuid)) {
                        //匹配到设备
                        targetBean.deviceType = scanBean.deviceType;
                        targetBean.address = scanBean.address;
                        targetBean.isBind = scanBean.isBind;
                        targetBean.isShare = scanBean.isShare;
                        // Found by scanning, so it is not handed to the controller as a direct
                        // connect.
                        targetBean.isDirectly = false;

                        if (targetBean.deviceType != DeviceType.WIFI_BLE_P1 && targetBean.deviceType != DeviceType.WIFI_BLE_P3) {
                            // Records how to reach the uuid as type and address joined by '#'; for
                            // example, type 3 and address 11:22:33:44:55:66 are stored as
                            // "3#11:22:33:44:55:66". The two WIFI_BLE types are not stored.
                            DataKV.INSTANCE.saveV(targetBean.uuid, targetBean.deviceType + "#" + targetBean.address);
                        }
                        matchList.add(targetBean);
                    }
                }
            }
        }
        L.i(TAG, "matchScanResultAndTask() called  matchList = " + matchList);
        if (!matchList.isEmpty()) {
            // Stops scanning but keeps the scan cache before connecting. initTargetTaskList ends
            // with scanForTargetDevice, which restarts scanning if targets are still queued.
            BLEScanner.getInstance().stopWithNoneClearCache();
            // Removed before initTargetTaskList so matched targets are not scanned for again; a
            // target still lacking an address or type is put back there.
            mTargetDevice.removeAll(matchList);
            initTargetTaskList(matchList);
        }

    }

    /**
     * Only acts on devices whose bean exists, has a product and is Bluetooth. The controller is
     * looked up by the bean's uuid field, and devices without one are skipped.
     */
    public void disconnectConnectedDevice(List<String> devIdList) {
        for (String devId : devIdList) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);

            if (deviceBean != null && deviceBean.getProductBean() != null && deviceBean.isBluetooth()) {
                IConnectController controller = controllerMap.get(deviceBean.uuid);
                if (controller != null) {
                    controller.disconnectDevice();
                }
            }
        }
    }

    /**
     * Entry point taking a JSON array of devIds. For example, ["a","b"] becomes two NORMAL,
     * direct-connect builders that are passed to the list overload.
     */
    public void addConnectTask(String devIdJson) {
        L.i(TAG, "addConnectTask() called with: idJson = [" + devIdJson + "]");
        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }

        long nowTime = System.currentTimeMillis();
        long time = nowTime - lastConnectTaskTime;
        // Only an identical string within 5000 ms counts as a repeat; a different list, or the
        // same list 5 s later, is accepted.
        if (time < 5 * 1000) {
            if (TextUtils.equals(lastConnectTaskStr, devIdJson)) {
                L.e(TAG, "addConnectTask: repeat task, ignore !");
                return;
            }
        }
        // The window restarts on every accepted call.
        lastConnectTaskTime = System.currentTimeMillis();
        lastConnectTaskStr = devIdJson;

        List<String> devIdList = JSONArray.parseArray(devIdJson, String.class);

        List<BleConnectBuilder> builderList = new ArrayList<>(devIdList.size());

        for (String id : devIdList) {
            builderList.add(new BleConnectBuilder().setDevId(id).setLevel(BleConnectBuilder.Level.NORMAL).setDirectConnect(true));
        }

        addConnectTask(builderList);
    }

    /**
     * Every call replaces the scan queue and cancels its timeout first, even when Bluetooth is off
     * and nothing else happens. Devices failing isDeviceBeanAccess are skipped, as are devices
     * whose controller is already in config or paired.
     */
    public void addConnectTask(List<BleConnectBuilder> builderList) {
        if (builderList == null || builderList.isEmpty()) {
            return;
        }

        L.d(TAG, "addConnectTask: builderList size = " + builderList.size());

        mTargetDevice.clear();
        mHandler.removeCallbacks(taskEffectiveTimeout);

        if (!BluetoothUtils.isBluetoothEnabled()) {
            return;
        }

        // Snapshot of controllers that are mid-config. Those targeted by a FORCE request in this
        // batch are removed from it, so only the others are disconnected below.
        List<IConnectController> inConfigList = new ArrayList<>();

        for (IConnectController controller : controllerMap.values()) {
            if (controller.isInConfig()) {
                inConfigList.add(controller);
            }

        }
        L.d(TAG, "addConnectTask() called with: inConfigList = [" + inConfigList.size() + "]");


        List<TargetDeviceBean> taskTargetList = new ArrayList<>();
        boolean isCurrentListNotEmpty = false;

        for (BleConnectBuilder builder : builderList) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(builder.getDevId());
            if (!CMHelper.isDeviceBeanAccess(deviceBean)) {
                continue;
            }

            IConnectController controller = getConnectController(deviceBean.getUuid());
            if (controller != null) {
                // A device already connecting or connected gets no new task.
                if (controller.isInConfig() || controller.isPaired()) {
                    L.d(TAG, "addConnectTask: already in pairing or paired ");

                    //取消对配网中，优先级高的task
                    if (builder.getLevel() == BleConnectBuilder.Level.FORCE && controller.isInConfig()) {
                        inConfigList.remove(controller);

                        L.d(TAG, "addConnectTask() called with: inConfigList2 = [" + inConfigList.size() + "]");
                    }
                    continue;
                }
            }

            TargetDeviceBean targetDeviceBean;
            // Direct-connect builders use swapToTarget and the others use swapToTargetNoCache.
            // Whether the result has an address and a type later decides between connecting at
            // once and scanning.
            if (builder.isDirectConnect()) {
                targetDeviceBean = CMHelper.swapToTarget(deviceBean);
            } else {
                targetDeviceBean = CMHelper.swapToTargetNoCache(deviceBean);
            }
            targetDeviceBean.level = builder.getLevel();

            // Set only when at least one FORCE task is queued; only then are the other in-config
            // controllers disconnected.
            if (targetDeviceBean.level == BleConnectBuilder.Level.FORCE) {
                isCurrentListNotEmpty = true;
            }

            taskTargetList.add(targetDeviceBean);

        }

        int deleteTime = 0;
        // deleteTime is used only as a flag for the 1500 ms delay below.
        if (isCurrentListNotEmpty && inConfigList.size() > 0) {
            deleteTime = inConfigList.size();
            //直接杀掉，等待新的连接任务
            for (IConnectController controller : inConfigList) {
                L.i(TAG, "addConnectTask disconnectDevice: controller.tag  = " + controller.getTag());
                controller.disconnectDevice();
            }
        }

        // After disconnects, waits 1500 ms so they can take effect before new connects start;
        // otherwise posts with no delay, still on the main thread. An empty taskTargetList is
        // ignored by initTargetTaskList.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initTargetTaskList(taskTargetList);
            }
        }, deleteTime > 0 ? 1500 : 0);


    }

    /**
     * Sorts the tasks newest first. Targets with no address or a type of -1 join the scan queue;
     * the rest are started now subject to the connect limits. Scanning is re-evaluated at the end.
     */
    private void initTargetTaskList(List<TargetDeviceBean> taskTargetList) {
        if (taskTargetList.size() == 0) {
            return;
        }

        Collections.sort(taskTargetList, new Comparator<TargetDeviceBean>() {
            @Override
            public int compare(TargetDeviceBean o1, TargetDeviceBean o2) {
                // Descending by updateTime; for example, times 300, 100 and 200 sort to 300, 200,
                // 100.
                return o2.updateTime > o1.updateTime ? 1 : (o2.updateTime == o1.updateTime ? 0 : -1);
            }
        });

        List<TargetDeviceBean> faseList = new ArrayList<>();

        //加入扫描任务
        for (TargetDeviceBean bean : taskTargetList) {
            if (TextUtils.isEmpty(bean.address) || bean.deviceType == -1) {
                addScanTargetDevice(bean);
            } else {
                if (bean.level == BleConnectBuilder.Level.FORCE) {
                    // Inserting each FORCE bean at index 0 reverses their sorted order. Sorted F1
                    // (newer) and F2 (older) end up as F2, F1, and NORMAL beans follow in sorted
                    // order.
                    faseList.add(0, bean);
                } else {
                    faseList.add(bean);
                }
            }
        }

        //处理直接连接
        for (final TargetDeviceBean directBean : faseList) {
            if (directBean.level == BleConnectBuilder.Level.FORCE) {
                // Below MAX_CONNECT_LIMIT a FORCE task starts now. At the limit, lower-ranked
                // controllers are disconnected first and the start waits 1500 ms.
                if (!isReachConnectLimit()) {
                    startTask(directBean);
                } else {
                    //优先级为0，则可以断开存在最小active shake的节点
                    disconnectLeastActiveDevice();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startTask(directBean);
                        }
                    }, 1500);
                }
            } else {
                boolean isAutoConnectLimit = false;
                L.e(TAG, "initTargetTaskList:  model = " + Build.MODEL + "， 2= " + Build.BRAND + ",MAX_CONNECT_LIMIT =  " + MAX_CONNECT_LIMIT + ", MAX_CONNECT_HOME_PAGE_LIMIT = " + MAX_CONNECT_HOME_PAGE_LIMIT);
                //优先级为1，则不能超过MAX_CONNECT_HOME_PAGE_LIMIT设备连接
                if (!isAutoConnectLimit) {
                    // A NORMAL task starts only below MAX_CONNECT_HOME_PAGE_LIMIT. When the limit
                    // is reached it is only logged, not queued, so it needs a later addConnectTask
                    // to try again.
                    isAutoConnectLimit = isReachConnectAutoLimit();
                }

                if (!isAutoConnectLimit) {
                    startTask(directBean);
                } else {
                    L.w(TAG, "initTargetTaskList: connect task is full, please wait " + directBean.uuid + ", name = " + directBean.deviceName);
                }
            }
        }

        // Runs after both loops, so targets queued above by addScanTargetDevice start a scan and
        // its 60 s timeout.
        scanForTargetDevice();
    }

    /**
     * Fires when queued targets are not all found within TASK_EFFECTIVE_TIME. It empties the queue
     * and stops scanning but leaves already started controllers alone.
     */
    private Runnable taskEffectiveTimeout = new Runnable() {
        @Override
        public void run() {
            L.e(TAG, "taskEffectiveTimeout: ");
            mHandler.removeCallbacks(taskEffectiveTimeout);

            mTargetDevice.clear();
            BLEScanner.getInstance().stopWithNoneClearCache();
        }
    };

    private BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean open) {
            L.i(TAG, "onBluetoothStateChanged() called with: openOrClosed = [" + open + "]");
            // Only a switch to on triggers a reconnect; turning Bluetooth off is not handled here.
            if (open) {
                reconnectAfterBleOpen();
            }
        }
    };

    /**
     * Cancels everything pending on mHandler, including delayed startTask runs and the timeout. It
     * then re-queues, through scanning, every controller that has a devId and starts the scan.
     */
    private void reconnectAfterBleOpen() {
        L.d(TAG, "reconnectAfterBleOpen() called ");
        mTargetDevice.clear();
        mHandler.removeCallbacksAndMessages(null);

        for (IConnectController controller : controllerMap.values()) {
            if (!TextUtils.isEmpty(controller.getDeviceId())) {
                String devId = controller.getDeviceId();
                addConnectTaskByRetry(devId, false);
            }
        }
        scanForTargetDevice();
    }

    /**
     * Always goes through the scan queue rather than connecting directly; isDirectly is passed on
     * to swapToTargetNoCache.
     */
    private void addConnectTaskByRetry(String devId, boolean isDirectly) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (!CMHelper.isDeviceBeanAccess(deviceBean)) {
            return;
        }
        TargetDeviceBean targetDeviceBean = CMHelper.swapToTargetNoCache(deviceBean, isDirectly);

        addScanTargetDevice(targetDeviceBean);
    }

    /**
     * With an empty queue it only cancels the timeout. With a non-empty queue and no controller in
     * config, it starts scanning and restarts the 60 s timeout. While a config runs nothing
     * happens, and a later config callback calls this method again.
     */
    private void scanForTargetDevice() {
        L.d(TAG, "scanForTargetDevice " + " size = " + mTargetDevice.size() + ",isInConfig = " + isInConfig());
        if (mTargetDevice.isEmpty()) {
            // 清空超时任务时间
            mHandler.removeCallbacks(taskEffectiveTimeout);
        } else {
            if (!isInConfig()) {
                BLEScanner.getInstance().start();
                mHandler.removeCallbacks(taskEffectiveTimeout);
                mHandler.postDelayed(taskEffectiveTimeout, TASK_EFFECTIVE_TIME);
            }
        }
    }

    /**
     * The volatile flag is checked before and inside the lock, so concurrent callers schedule at
     * most one timer. Each run happens on the Timer's thread and skips the scan while any
     * controller is in config.
     */
    private void scanTimerForShareDevice(final List<BleConnectBuilder> builderList) {
        if (isShareScanStart) {
            return;
        }

        synchronized (this) {
            if (isShareScanStart) {
                return;
            }

            isShareScanStart = true;

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!isInConfig()) {
                        BLEScanner.getInstance().start(SHARE_DEVICE_SCAN_TIMEOUT);
                    }
                }
            }, SHARE_DEVICE_TIMER_DELAY, SHARE_DEVICE_TIMER_PERIOD);

        }


    }

    /**
     * Empties the queue and calls stop rather than the stopWithNoneClearCache used elsewhere.
     */
    public void notifyNoneForScan() {
        mTargetDevice.clear();
        BLEScanner.getInstance().stop();
    }

    /**
     * One listener shared by all controllers, registered in startTask; every outcome ends by
     * re-evaluating scanning.
     */
    private OnBleConfigListener mConfigListener = new OnBleConfigListener() {

        @Override
        public void onConnectStatusChanged(String devId, String status) {
            // Events with an empty devId are dropped; only the single listener stored for that
            // devId is told.
            if (!TextUtils.isEmpty(devId)) {
                BleConnectStatusListener listener = connectStatusListenerMap.get(devId);
                if (listener != null) {
                    listener.onConnectStatusChanged(devId, status);
                }
            }
        }

        @Override
        public void onConfigSuccess(String uuid, DeviceBean devBeenResponse) {

            L.i(TAG, "onConfigSuccess() called with: devId = [" + (devBeenResponse == null ? "null" : devBeenResponse.getDevId()) + "], uuid = [" + uuid + "], devName = [" + (devBeenResponse == null ? "null" : devBeenResponse.getName()) + "]");
            //表示绑定成功
            if (devBeenResponse == null) {
                return;
            }
            BLEScanner.getInstance().updateCacheDataForBindSuccessDev(uuid);
            BLEEventSender.bleLinkSent(devBeenResponse.getDevId(), true);
            // Removed rather than read, so each listener is told only once.
            List<ITuyaBleConfigListener> listenerList = configListenerMap.remove(uuid);

            if (listenerList != null && listenerList.size() > 0) {
                for (ITuyaBleConfigListener listener : listenerList) {
                    listener.onSuccess(devBeenResponse);
                }
            }
            BleAnalysisLogUtil.onlineEventRecord(devBeenResponse.getDevId(), true);
            scanForTargetDevice();
        }

        @Override
        public void onError(String devId, String uuid, String devName, boolean isInit, String errorCode, String errorMsg, Object handle) {
            L.e(TAG, "onError() called with: devId = [" + devId + "], uuid = [" + uuid + "], devName = [" + devName + "], errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
            // Error code 206 re-queues the device for scanning instead of reporting a failure. The
            // config listeners stay registered and hear the later outcome; isInit becomes the
            // target's isDirectly.
            if (TextUtils.equals(errorCode, GattCode.getCodeErrorCode(206))) {
                //重连配置
                addConnectTaskByRetry(devId, isInit);
            } else {
                BLEEventSender.bleLinkSent(devId, false);
                if (!TextUtils.isEmpty(devId)) {
                    BleAnalysisLogUtil.onlineEventRecord(devId, false);
                }
                List<ITuyaBleConfigListener> listenerList = configListenerMap.remove(uuid);
                if (listenerList != null && listenerList.size() > 0) {
                    for (ITuyaBleConfigListener listener : listenerList) {
                        listener.onFail(errorCode, errorMsg, handle);
                    }
                }
            }
            scanForTargetDevice();
        }

        @Override
        public void onDisconnect(String devId, String uuid, String devName, boolean isOtaOver) {
            L.e(TAG, "mConfigListener onDisConnect devId " + devId + " isOtaOver:" + isOtaOver);
            BLEEventSender.bleLinkSent(devId, false);

            if (!TextUtils.isEmpty(devId)) {
                BleAnalysisLogUtil.onlineEventRecord(devId, false);
            }
            // A disconnect is reported to pending config listeners as failure code 208.
            List<ITuyaBleConfigListener> listenerList = configListenerMap.remove(uuid);
            if (listenerList != null && listenerList.size() > 0) {
                for (ITuyaBleConfigListener listener : listenerList) {
                    listener.onFail(GattCode.getCodeErrorCode(208), GattCode.getCodeMsg(208), null);
                }
            }
            scanForTargetDevice();
        }
    };

    /**
     * Reuses the uuid's controller unless its device type changed, in which case a new one is
     * built by the factory and registered with mConfigListener. An already paired controller is
     * left alone. An in-config controller is not skipped: it gets setInfo and
     * connectOrRegisterDevice again.
     */
    private synchronized void startTask(TargetDeviceBean targetDeviceBean) {
        L.d(TAG, "startTask() called with: task = [" + targetDeviceBean + "]");
        IConnectController controller = getConnectController(targetDeviceBean.uuid);
        // A controller built for another device type cannot be reused, so it is dropped and
        // replaced.
        if (controller != null && controller.getDeviceType() != targetDeviceBean.deviceType) {
            controllerMap.remove(targetDeviceBean.uuid);
            controller = null;
        }

        if (controller == null) {
            controller = ConnectControllerFactory.getBleController(targetDeviceBean.deviceType);
            controller.registerBleConfigListener(mConfigListener);
            controllerMap.put(targetDeviceBean.uuid, controller);
        } else if (controller.isPaired()) {
            return;
        }

        // FORCE level is passed on as a boolean.
        controller.setInfo(targetDeviceBean.isDirectly, targetDeviceBean.level == BleConnectBuilder.Level.FORCE, targetDeviceBean.address, targetDeviceBean.deviceType, targetDeviceBean.localKey, targetDeviceBean.devId,
                targetDeviceBean.uuid, targetDeviceBean.productId, targetDeviceBean.deviceName, targetDeviceBean.isBind, targetDeviceBean.isShare, targetDeviceBean.params);
        controller.connectOrRegisterDevice();
    }

    /**
     * True while any controller is mid-config; scanning and the share-scan timer both wait on
     * this.
     */
    private boolean isInConfig() {
        for (IConnectController controller : controllerMap.values()) {
            if (controller.isInConfig()) {
                return true;
            }
        }
        return false;
    }

    private IConnectController getConnectController(String uuid) {
        return controllerMap.get(uuid);
    }

    /**
     * Linear search where the first match wins. TextUtils.equals treats two nulls as equal, so a
     * null devId matches a controller without one.
     */
    private IConnectController getConnectControllerByDevId(String devId) {
        for (IConnectController controller : controllerMap.values()) {
            if (TextUtils.equals(controller.getDeviceId(), devId)) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Drops any entry with the same uuid before appending, so the queue holds at most one target
     * per uuid and the newest one wins.
     */
    private void addScanTargetDevice(TargetDeviceBean targetDeviceBean) {
        synchronized (mTargetDevice) {
            Iterator<TargetDeviceBean> iterator = mTargetDevice.iterator();
            while (iterator.hasNext()) {
                TargetDeviceBean bean = iterator.next();
                if (TextUtils.equals(bean.uuid, targetDeviceBean.uuid)) {
                    iterator.remove();
                }
            }
            mTargetDevice.add(targetDeviceBean);
        }
        L.d(TAG, "addTargetDevice() size = [" + mTargetDevice.size() + "], target.devId = [" + targetDeviceBean.devId + "], target.deviceName = [" + targetDeviceBean.deviceName + "], target.address = [" + targetDeviceBean.address + "] ");

    }

    /**
     * Stops at the first match, which is enough because addScanTargetDevice keeps uuids unique.
     */
    private void removeScanTargetDevice(String uuid) {
        synchronized (mTargetDevice) {
            Iterator<TargetDeviceBean> iterator = mTargetDevice.iterator();
            while (iterator.hasNext()) {
                TargetDeviceBean bean = iterator.next();
                if (TextUtils.equals(bean.uuid, uuid)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Works only for a uuid present in the unbound scan cache; otherwise the listener immediately
     * gets code 120. The listener is registered before startConfig so it receives the controller's
     * callbacks.
     */
    public void configTuyaBleDevice(String uuid, Map<String, Object> params, ITuyaBleConfigListener listener) {
        BLEScanDevBean bleScanDevBean = null;

        List<BLEScanDevBean> unbindDeviceList = DeviceScanCache.INSTANCE.mUnbindDeviceList;

        for (BLEScanDevBean devBean : unbindDeviceList) {
            if (TextUtils.equals(uuid, devBean.devUuId)) {
                bleScanDevBean = devBean;
                break;
            }
        }
        L.i(TAG, "configTuyaBleDevice() called with: devUUId = [" + uuid + "], params = [" + params + "], configListener = [" + listener + "], BLEScanDevBean = " + bleScanDevBean);
        if (bleScanDevBean != null) {
            if (listener != null) {
                addConfigListener(uuid, listener);
            }
            startConfig(bleScanDevBean, params);
        } else if (listener != null) {
            listener.onFail(GattCode.getCodeErrorCode(120), GattCode.getCodeMsg(120), null);
        }

    }

    /**
     * The same listener added twice for a uuid is kept once.
     */
    private void addConfigListener(String uuid, ITuyaBleConfigListener listener) {
        List<ITuyaBleConfigListener> list = configListenerMap.get(uuid);
        if (list == null) {
            list = new ArrayList<>();
        }

        if (!list.contains(listener)) {
            list.add(listener);
        }
        configListenerMap.put(uuid, list);
    }

    public int getConfigFlag(String uuid) {
        BLEScanDevBean bleScanDevBean = null;

        for (BLEScanDevBean devBean : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
            if (TextUtils.equals(uuid, devBean.devUuId)) {
                bleScanDevBean = devBean;
                break;
            }
        }

        // Returns 1 only for a cached unbound device with support5G; an unknown uuid gives 0.
        return bleScanDevBean != null ? (bleScanDevBean.support5G ? 1 : 0) : 0;
    }

    /**
     * Acts only when config listeners were pending for the uuid. They are removed before
     * stopConfig, so callbacks caused by stopping find no one to notify.
     */
    public void stopConfig(String uuid) {
        L.d(TAG, "stopConfig: uuid" + uuid);
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        List<ITuyaBleConfigListener> listenerList = configListenerMap.remove(uuid);
        if (listenerList != null && listenerList.size() > 0) {
            IConnectController controller = getConnectController(uuid);
            if (controller == null) {
                return;
            }
            controller.stopConfig();
        }
    }

    /**
     * Builds a task from the scan result and stops scanning. It disconnects every in-config
     * controller and, if still at MAX_CONNECT_LIMIT, the least active ones too. Any disconnect
     * delays startTask by 1500 ms; for example, two in-config controllers plus a reached limit
     * give deleteTime 3, which means 1500 ms.
     */
    private void startConfig(final BLEScanDevBean bleScanDevBean, Map<String, Object> params) {
        final TargetDeviceBean task = new TargetDeviceBean();
        task.uuid = bleScanDevBean.devUuId;
        task.productId = bleScanDevBean.productId;
        task.deviceType = bleScanDevBean.deviceType;
        task.address = bleScanDevBean.address;
        task.deviceName = bleScanDevBean.deviceName;
        task.isBind = bleScanDevBean.isBind;
        task.isShare = bleScanDevBean.isShare;
        task.isDirectly = false;
        task.params = params;
        if (bleScanDevBean.deviceType != DeviceType.WIFI_BLE_P1 && bleScanDevBean.deviceType != DeviceType.WIFI_BLE_P3) {
            DataKV.INSTANCE.saveV(task.uuid, task.deviceType + "#" + task.address);
        }

        BLEScanner.getInstance().stopWithNoneClearCache();

        int deleteTime = deleteAllConnectingDevice();
        if (isReachConnectLimit()) {
            disconnectLeastActiveDevice();
            deleteTime++;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTask(task);
            }
        }, deleteTime > 0 ? 1500 : 0);


    }

    /**
     * True only means a controller existed and sendDps was called; the callback is handed to it
     * for the result.
     */
    public boolean publishDps(String id, String dps, String uuId, IResultCallback iControlCallback) {
        L.d(TAG, "publishDps dps " + dps + " uuid " + uuId + " virtualDevId " + id);
        if (TextUtils.isEmpty(uuId)) {
            return false;
        }
        IConnectController controller = getConnectController(uuId);
        if (controller != null) {
            controller.sendDps(id, dps, iControlCallback);
            return true;
        }
        return false;
    }

    public boolean removeDevice(String uuid, IResultCallback iControlCallback) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        IConnectController controller = getConnectController(uuid);
        if (controller == null) {
            return false;
        }
        // The controller and its queue entry are dropped right after the unbind is started,
        // without waiting for the callback.
        controller.unbindDevice(iControlCallback);
        controllerMap.remove(uuid);
        removeScanTargetDevice(uuid);
        return true;
    }

    public boolean resetFactory(String uuid, IResultCallback iControlCallback) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        IConnectController controller = getConnectController(uuid);
        if (controller == null) {
            return false;
        }
        controller.resetFactory(iControlCallback);
        controllerMap.remove(uuid);
        removeScanTargetDevice(uuid);
        return true;
    }


    public boolean deviceFirmwareUpgrade(String uuid, int type, String version, String path, OnBleUpgradeListener onBleUpgradeListener) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        IConnectController controller = getConnectController(uuid);
        if (controller == null) {
            return false;
        }
        // The controller takes the arguments in the order path, type, version.
        controller.deviceFirmwareUpgrade(path, type, version, onBleUpgradeListener);
        return true;
    }

    public void uploadCacheData(String devId) {
        if (TextUtils.isEmpty(devId)) {
            return;
        }
        // Without a controller, a fresh ChannelDataCache uploads the stored history for this devId
        // instead.
        IConnectController controller = getConnectControllerByDevId(devId);
        if (controller == null) {
            ChannelDataCache dataCache = new ChannelDataCache();
            dataCache.uploadHistory(devId);
        } else {
            controller.uploadCache();
        }
    }

    public int getDeviceStatus(String devId) {
        IConnectController controller = getConnectControllerByDevId(devId);
        // 10 means no controller or idle, 12 paired and 11 in config; paired is checked first.
        int status = 10;
        if (controller != null) {
            if (controller.isPaired()) {
                status = 12;
            } else if (controller.isInConfig()) {
                status = 11;
            }
        }
        return status;
    }

    /**
     * Only "start" and "stop" are accepted; any other command fails with ERROR_DC_PARAM, and a
     * missing controller fails with ERROR_DC_INIT. The listener must be non-null on both failure
     * paths.
     */
    public void sendDataChannelCommand(String devId, String command, DataChannelListener listener) {
        IConnectController controller = getConnectControllerByDevId(devId);
        if (controller != null) {
            if (TextUtils.equals(command, "start")) {
                controller.startDataChannel(listener);
            } else if (TextUtils.equals(command, "stop")) {
                controller.stopDataChannel();
            } else {
                listener.onFail(V2GattCode.ERROR_DC_PARAM, "ERROR_DC_PARAM");
            }
        } else {
            listener.onFail(V2GattCode.ERROR_DC_INIT, "ERROR_DC_INIT");
        }
    }

    /**
     * Returns -1 when no controller exists for the devId; otherwise returns the controller's own
     * result.
     */
    public int requestRssi(String devId, BleRssiListener bleRssiListener) {
        IConnectController controller = getConnectControllerByDevId(devId);
        if (controller != null) {
            return controller.requestRssi(bleRssiListener);
        }
        return -1;
    }

    public boolean registerOnBLENotifyListener(String uuid, OnBleNotifyListener notifyListener) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        IConnectController controller = getConnectController(uuid);
        if (controller != null) {
            controller.registerOnBLENotifyListener(notifyListener);
            return true;
        }
        return false;
    }

    public void unregisterBLENotifyListener(String uuid, OnBleNotifyListener notifyListener) {
        IConnectController controller = getConnectController(uuid);
        if (controller != null) {
            controller.unregisterOnBLENotifyListener(notifyListener);
        }
    }

    /**
     * Merges the device's cached dps with the controller's latest values, remote values winning,
     * and returns them as a JSON object keyed by dp id.
     */
    public String getPanelInitDpsPanel(String devId) {
        DeviceBean devWrapperBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        //获取远程dp
        List<BLEDpBean> remoteDpList = getRemoteDeviceDpValue(devId);
        //部分dp包装
        Map<String, Object> map = packageDpValue(remoteDpList, devWrapperBean);
        return JSONObject.toJSONString(map);
    }

    /**
     * Missing inputs are treated as empty. Type-4 dps are converted using the schema for their id.
     * For example, cached {"1":true} with remote id 1 = false gives {"1":false}.
     */
    private Map<String, Object> packageDpValue(List<BLEDpBean> remoteDpList, DeviceBean devWrapperBean) {
        Map<String, Object> devDps = null;
        Map<String, SchemaBean> schemas = null;
        if (devWrapperBean != null) {
            devDps = devWrapperBean.getDps();
            schemas = devWrapperBean.getSchemaMap();
        }
        if (remoteDpList == null) {
            remoteDpList = new ArrayList<>();
        }
        if (devDps == null) {
            devDps = new HashMap<>();
        }
        if (schemas == null) {
            schemas = new HashMap<>();
        }
        for (Map.Entry<String, Object> entry : devDps.entrySet()) {
            String dpId = entry.getKey();
            entry.getValue();
        }

        //合并dp，远程dp覆盖缓存的值
        for (BLEDpBean dp : remoteDpList) {
            Object value;
            if (dp.getType() == 4) {
                //枚举类型需要进行转换
                value = dp.getDpValueEnum(schemas.get(String.valueOf(dp.getId())));
            } else {
                value = dp.getDpValueExceptEnum();
            }
            devDps.put(String.valueOf(dp.getId()), value);
        }

        return devDps;

    }

    /**
     * Null when no controller has this devId or it has no response yet; packageDpValue treats that
     * as an empty list.
     */
    private List<BLEDpBean> getRemoteDeviceDpValue(String devId) {
        List<BLEDpBean> returnList = null;
        IConnectController controller = getConnectControllerByDevId(devId);
        if (controller != null) {
            BLEDpResponseBean responseBean = controller.getAllDpBLEDpResponseBean();
            if (responseBean != null) {
                returnList = responseBean.getDpList();
            }
        }

        return returnList;

    }

    public void registerTransferListener(String deviceId, OnBleDataTransferListener listener) {
        IConnectController controller = getConnectControllerByDevId(deviceId);
        if (controller != null) {
            controller.registerTransferListener(listener);
        }
    }

    public void unregisterTransferListener(String deviceId, OnBleDataTransferListener listener) {
        IConnectController controller = getConnectControllerByDevId(deviceId);
        if (controller != null) {
            controller.unregisterTransferListener(listener);
        }
    }

    public void publishTransferData(String deviceId, byte[] data, IResultCallback callback) {
        IConnectController controller = getConnectControllerByDevId(deviceId);
        if (controller != null) {
            controller.publishTransferData(data, callback);
        }
    }

    /**
     * Keyed by devId with one listener per device; mConfigListener reads this map on every status
     * change.
     */
    public void addBleConnectStatsListener(String deviceId, BleConnectStatusListener listener) {
        connectStatusListenerMap.put(deviceId, listener);
    }

    public void removeBleConnectStatsListener(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            connectStatusListenerMap.remove(deviceId);
        }
    }

    /**
     * Only the Bluetooth-state listener is removed; controllers, the timer and pending handler
     * tasks are left as they are.
     */
    public void onDestroy() {
        BLEToolManager.getInstance().getTool().unregisterBluetoothStateListener(mBluetoothStateListener);
    }


    /**
     * Counts controllers with a non-empty devId that are paired or in config. For example, with a
     * limit of 4, three paired plus one in config returns true.
     */
    private synchronized boolean isReachConnectLimit() {
        int readyTaskNum = 0;
        for (IConnectController controller : controllerMap.values()) {
            //已绑定设备
            if (!TextUtils.isEmpty(controller.getDeviceId())) {
                if (controller.isPaired() || controller.isInConfig()) {
                    readyTaskNum++;
                }
            }
        }
        L.d(TAG, "isReachConnectLimit() called count = " + readyTaskNum);
        return readyTaskNum >= MAX_CONNECT_LIMIT;
    }

    /**
     * Same count as isReachConnectLimit, compared with MAX_CONNECT_HOME_PAGE_LIMIT, which is 7
     * unless the constructor lowered it.
     */
    private synchronized boolean isReachConnectAutoLimit() {
        int readyTaskNum = 0;
        for (IConnectController controller : controllerMap.values()) {
            //已绑定设备
            if (!TextUtils.isEmpty(controller.getDeviceId())) {
                if (controller.isPaired() || controller.isInConfig()) {
                    readyTaskNum++;
                }
            }
        }
        L.d(TAG, "isReachConnectLimit() called count = " + readyTaskNum);
        return readyTaskNum >= MAX_CONNECT_HOME_PAGE_LIMIT;
    }

    /**
     * Ranks paired controllers by activeValue, highest first, then appends in-config ones ranked
     * the same way, so in-config controllers are cut first. From index MAX_CONNECT_LIMIT - 1
     * onward all are disconnected, leaving one slot free. With a limit of 4, three paired and two
     * in config, indices 3 and 4 (both in-config) are disconnected.
     */
    private synchronized void disconnectLeastActiveDevice() {
        List<IConnectController> inConfigList = new ArrayList<>();
        List<IConnectController> pairedList = new ArrayList<>();

        for (IConnectController controller : controllerMap.values()) {
            if (controller.isInConfig()) {
                inConfigList.add(controller);
            } else if (controller.isPaired()) {
                pairedList.add(controller);
            }
        }

        Collections.sort(pairedList, new Comparator<IConnectController>() {
            @Override
            public int compare(IConnectController o1, IConnectController o2) {
                return (int) (o2.activeValue() - o1.activeValue());
            }
        });

        Collections.sort(inConfigList, new Comparator<IConnectController>() {
            @Override
            public int compare(IConnectController o1, IConnectController o2) {
                return (int) (o2.activeValue() - o1.activeValue());
            }
        });

        pairedList.addAll(inConfigList);

        List<IConnectController> subList = null;

        if (pairedList.size() >= MAX_CONNECT_LIMIT) {
            subList = pairedList.subList(MAX_CONNECT_LIMIT - 1, pairedList.size());
        }

        if (subList != null) {
            for (IConnectController controller : subList) {
                L.i(TAG, "disconnectLeastActiveDevice: controller.tag  = " + controller.getTag());
                controller.disconnectDevice();
            }
        }
    }

    /**
     * Disconnects every in-config controller and returns how many there were; callers use a
     * non-zero count to delay their next start.
     */
    private synchronized int deleteAllConnectingDevice() {
        L.d(TAG, "deleteAllConnectingDevice() called");
        List<IConnectController> inConfigList = new ArrayList<>();

        for (IConnectController controller : controllerMap.values()) {
            if (controller.isInConfig()) {
                inConfigList.add(controller);
            }
        }

        for (IConnectController controller : inConfigList) {
            L.i(TAG, "deleteAllConnectingDevice: controller.tag  = " + controller.getTag());
            controller.disconnectDevice();
        }

        return inConfigList.size();
    }

}
