/*
 * Runs one multi-mode device activation session at a time, combining BLE controller calls, cloud
 * requests and device MQTT messages, and picks the flow from the caller's device type. Each public
 * start method claims the session with the activating flag, stores the bean and listener, and
 * registers busListener with the shared MessageDispatcher under sessionId. Asynchronous callbacks
 * then post numbered events back to busListener, which routes each event to the next step. Delayed
 * events 1003, 1004 and 1010 serve as phase and overall timeouts. A session ends in finishSuccess
 * or finishFailure, and both call stopActivating to cancel timers, drop listeners, reset the
 * shared ActivatorState and clear the flag.
 */
package com.tuya.sdk.hardware;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.ble.api.BleControllerBean;
import com.tuya.smart.android.ble.api.BleControllerUpdateBean;
import com.tuya.smart.android.ble.api.BleWiFiDeviceBean;
import com.tuya.smart.android.ble.api.OnBleActivatorListener;
import com.tuya.smart.android.ble.api.OnBleConnectListener;
import com.tuya.smart.android.ble.api.OnBleMultiModeDevStatusListener;
import com.tuya.smart.android.ble.api.OnBleRevChannelListener;
import com.tuya.smart.android.ble.api.OnBleSendChannelListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mqtt.ITuyaMqttRetainChannelListener;
import com.tuya.smart.android.mqtt.MqttMessageBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.ActiveDmDeviceBean;
import com.tuya.smart.home.sdk.bean.EnvBean;
import com.tuya.smart.interior.api.ITuyaBlePlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IMultiModeActivator;
import com.tuya.smart.sdk.api.IMultiModeActivatorListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.MultiModeActivatorBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultiModeActivatorService implements IMultiModeActivator {

    public static final String TAG = "activator_MultiModeActivatorService";
    /**
     * Pre-connect failure code that makes preConnect2 issue one extra bare pre-connect, but only
     * while retried is still false.
     */
    public static final int ERROR_CODE_RETRY = 205224;

    /**
     * Key for this instance's registration and delayed events in the shared MessageDispatcher, so
     * removeMessage and unregister in stopActivating are scoped to it.
     */
    public final String sessionId = hashCode() + "multi-mode-activator";
    /**
     * Both plugins are looked up once at construction and may be null, so several paths check them
     * before use.
     */
    public final ITuyaBlePlugin blePlugin = PluginManager.service(ITuyaBlePlugin.class);
    public final ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
    /**
     * Session guard. Start methods take it with compareAndSet, so a second start while one runs
     * gets 207006. Most steps return early once it is false, so callbacks that arrive after a stop
     * do nothing.
     */
    public final AtomicBoolean activating = new AtomicBoolean(false);
    /**
     * Cleared by stopActivating after each session ends, so each start must set it again.
     */
    public IMultiModeActivatorListener listener;
    public IResultCallback callback;//旧版蓝牙激活成功失败回调
    /**
     * The caller's bean is held by reference. setActivatorBean and startWifiEnable write pwd and
     * uuid straight into that object.
     */
    public MultiModeActivatorBean activatorBean;
    /**
     * Created by startPollingGetDevice and cancelled in stopActivating.
     */
    public PollingGetDeviceTask pollTask;
    public final ActivatorApi activatorApi = new ActivatorApi();
    /**
     * Per-session values (devId, zigbeeMac, needSchema, packetMaxSize, localKey) passed between
     * steps; reset in stopActivating.
     */
    public final ActivatorState state = new ActivatorState();
    /**
     * Volatile because it is written from the BLE status callback and read in the pre-connect
     * failure callback.
     */
    public volatile boolean retried = false;

    public final MessageDispatcher.MessageCallback busListener = new MessageDispatcher.MessageCallback() {
        @Override
        public void onMessage(MessageDispatcher.MessageEvent event) {
            L.d(TAG, "busListener msgBody.type:" + event.what);
            // Event codes: 1001 fails with 207008, 1002 carries a DeviceBean, 1003 is the
            // phase-one timeout, 1004 the overall timeout, 1005 follows pre-connect, 1006 starts
            // polling, 1007 carries BLE device data, 1008 the cloud activation result, 1009 a
            // devId to query, 1010 the Wi-Fi enable timeout, 1011 env info, and 1012 a devId to
            // remember. Any other code is ignored.
            switch (event.what) {
                case 1001:
                    failAndStop(207008, HardwareErrorCodes.getErrorMessage(207008));
                    break;
                case 1002:
                    handleDeviceInfo(event.obj);
                    break;
                case 1003:
                    checkOfflineDevExist();
                    break;
                case 1004:
                    failAndStop(207007, HardwareErrorCodes.getErrorMessage(207007));
                    break;
                case 1005:
                    activateByDeviceType();
                    break;
                case 1006:
                    startPollingGetDevice();
                    break;
                case 1007:
                    activateDmDevice(event.obj);
                    break;
                case 1008:
                    sendActivatedInfo(event.obj);
                    break;
                case 1009:
                    queryDevice(event.obj);
                    break;
                case 1010:
                    checkWifiEnableState(true);
                    break;
                case 1011:
                    sendWifiEnableInfo(event.obj);
                    break;
                case 1012:
                    // A reported devId is kept only during an active session; checkOfflineDevExist
                    // later uses it to choose querying over BLE activation.
                    if (activating.get() && event.obj instanceof String) {
                        state.devId = event.obj.toString();
                    }
                    break;
            }
        }
    };

    /**
     * This covers types 101 and 301. The BLE controller runs the whole activation, and its result
     * ends the session through finishSuccess or finishFailure, which tell the caller's listener.
     */
    private void activateWifiBle(@NonNull MultiModeActivatorBean bean, final IMultiModeActivatorListener listener) {
        // 公用参数检测
        if (checkCommonParams(bean)) {
            return;
        }
        if (blePlugin == null) {
            L.d(TAG, "[wifiBleActivator] tuyaBlePlugin is null.");
            failAndStop(207001, HardwareErrorCodes.getErrorMessage(207001));
            return;
        }

        BleControllerBean controllerBean = new BleControllerBean();
        controllerBean.uuid = bean.uuid;
        controllerBean.address = bean.address;
        controllerBean.deviceType = bean.deviceType;
        // The controller takes seconds, as BleActivatorService gives it.
        controllerBean.timeout = bean.timeout / 1000L;
        controllerBean.ssid = bean.ssid;
        controllerBean.pwd = bean.pwd == null ? "" : bean.pwd;
        controllerBean.mac = bean.mac;
        controllerBean.token = bean.token;
        controllerBean.homeId = bean.homeId;
        // Both results pass disconnect=false, so the BLE link is left open when this session ends.
        controllerBean.onBleActivatorListener = new OnBleActivatorListener() {
            @Override
            public void onConfigSuccess(DeviceBean deviceBean) {
                finishSuccess(deviceBean, false);
            }

            @Override
            public void onError(int errorCode, String s, Object o) {
                finishFailure(errorCode, s, o, false);
            }
        };
        // No dispatcher timers are scheduled on this path; the controller's own timeout decides
        // when it gives up.
        blePlugin.getTuyaBleController().activator(controllerBean);
    }

    private void activateWifiBlePlus(@NonNull MultiModeActivatorBean bean) {
        // 公用参数检测
        if (checkCommonParams(bean)) {
            return;
        }
        // plus特有参数检测
        if (bean.phase1Timeout <= 0) {
            L.d(TAG, "[wifiBlePlusActivator] invalid 'phase1Timeout'.");
            failAndStop(207004, HardwareErrorCodes.getErrorMessage(207004));
            return;
        }
        if (blePlugin == null) {
            L.d(TAG, "[wifiBlePlusActivator] tuyaBlePlugin is null.");
            failAndStop(207001, HardwareErrorCodes.getErrorMessage(207001));
            return;
        }

        // Two timers start here. Example: with timeout 120000 and phase1Timeout 30000, at 30000
        // checkOfflineDevExist runs and either queries a devId already reported through 1012 or
        // switches to BLE activation. At 120000 the session fails with 207007, unless it has
        // already ended.
        MessageDispatcher.getInstance().sendMessageDelayed2(sessionId, new MessageDispatcher.MessageEvent(1004), bean.timeout);
        MessageDispatcher.getInstance().sendMessageDelayed2(sessionId, new MessageDispatcher.MessageEvent(1003), bean.phase1Timeout);
        // The false argument makes the pre-connect success store the Zigbee MAC and post 1005,
        // which continues in activateByDeviceType.
        preConnect2(false);
    }

    /**
     * Type 403 uses its own checks. It needs no token or ssid, but it needs devId, which
     * devMqttListener and sendZigbeeJoinWhitelist use as the gateway's id.
     */
    private void activateZigbeeSub(@NonNull MultiModeActivatorBean bean) {
        if (bean.homeId <= 0) {
            L.d(TAG, "[checkParam] invalid 'homeId'.");
            failAndStop(207002, HardwareErrorCodes.getErrorMessage(207002));
            return;
        }
        if (ParamChecker.isEmpty(bean.uuid)) {
            L.d(TAG, "[checkParam] 'uuid' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("uuid"));
            return;
        }
        if (ParamChecker.isEmpty(bean.address)) {
            L.d(TAG, "[checkParam] 'address' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("address"));
            return;
        }
        if (ParamChecker.isEmpty(bean.devId)) {
            L.d(TAG, "[checkParam] 'devId' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("devId"));
            return;
        }
        if (bean.timeout <= 0) {
            L.d(TAG, "[checkParam] invalid 'timeout'.");
            failAndStop(207004, HardwareErrorCodes.getErrorMessage(207004));
            return;
        }
        // Reads the gateway's cached data; only a ZigBee BLE sub-enable status of 2 lets the flow
        // continue.
        if (!isZigbeeGatewaySubEnabled(bean.devId)) {
            L.d(TAG, "[checkParam] zigbee gateway not support");
            failAndStop(207024, HardwareErrorCodes.getErrorMessage(207024));
            return;
        }
        // Only the overall timer runs here, with no phase-one timer. The MQTT listener is in place
        // before the pre-connect, so it is already listening when the whitelist request goes out
        // later.
        MessageDispatcher.getInstance().sendMessageDelayed2(sessionId, new MessageDispatcher.MessageEvent(1004), bean.timeout);
        devicePlugin.getMqttChannelInstance().registerMqttRetainChannelListener(devMqttListener);
        preConnect2(false);
    }

    /**
     * When bleOnly is true, used by startBleActivator, the flow goes straight to reading device
     * data over BLE. When false, it records the Zigbee MAC and continues through event 1005.
     */
    private void preConnect2(final boolean bleOnly) {
        blePreConnect(new OnBleConnectListener() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                L.d(TAG, "preConnect onSuccess");
                if (bleOnly) {
                    activateByBle();
                } else {
                    // For non-Zigbee devices this entry may be absent and stored as null; only
                    // sendZigbeeJoinWhitelist reads it, and it checks for null.
                    state.zigbeeMac = map.get("ZIG_BEE_MAC");
                    MessageDispatcher.getInstance().sendMessage(sessionId, new MessageDispatcher.MessageEvent(1005));
                }
            }

            @Override
            public void onFailure(int i, String s, Object o) {
                L.d(TAG, "preConnect onFailure code:" + i + ", msg:" + s);
                // On the retry code, and only before the device has reported any status, a bare
                // pre-connect is issued whose result is only logged. The session is not failed
                // here; each caller of preConnect2 has scheduled a 1004 overall timeout.
                if (i == ERROR_CODE_RETRY && !retried) {
                    justPreConnect();
                } else {
                    // Other failures end the session, pass the controller's data object to the
                    // listener and disconnect.
                    failAndStopWithData(i, s, o);
                }
            }
        });
    }

    /**
     * Builds the controller bean from the stored activatorBean rather than a parameter; it carries
     * only type, home, uuid and address.
     */
    private void blePreConnect(final OnBleConnectListener listener) {
        if (!activating.get()) return;
        L.d(TAG, "blePreConnect");
        BleControllerBean controllerBean = new BleControllerBean();
        controllerBean.deviceType = activatorBean.deviceType;
        controllerBean.homeId = activatorBean.homeId;
        controllerBean.uuid = activatorBean.uuid;
        controllerBean.address = activatorBean.address;
        controllerBean.onBleConnectListener = listener;
        blePlugin.getTuyaBleController().preConnect(controllerBean);
    }

    /**
     * Unlike blePreConnect it does not check the activating flag, and neither result moves the
     * session forward.
     */
    private void justPreConnect() {
        BleControllerBean controllerBean = new BleControllerBean();
        controllerBean.deviceType = activatorBean.deviceType;
        controllerBean.homeId = activatorBean.homeId;
        controllerBean.uuid = activatorBean.uuid;
        controllerBean.address = activatorBean.address;
        controllerBean.onBleConnectListener = new OnBleConnectListener() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                L.d(TAG, "justPreConnect onSuccess");
            }

            @Override
            public void onFailure(int i, String s, Object o) {
                L.d(TAG, "justPreConnect onFailure code" + i + ", msg:" + s);
            }
        };
        blePlugin.getTuyaBleController().preConnect(controllerBean);
    }

    // Continues after the BLE pre-connect, depending on the device type
    private void activateByDeviceType() {
        // Only types 304, 404 and 403 reach here, since only their flows post 1005; any other type
        // would fall through and do nothing.
        int deviceType = activatorBean.deviceType;
        if (deviceType == 304 || deviceType == 404) {
            sendActivateInfoByBle();
        } else if (deviceType == 403) {
            sendZigbeeJoinWhitelist();
        }
    }

    /**
     * Registered by sendActivateInfoByBle. Statuses 0 and 9 are ignored. Any other status cancels
     * the pending 1003 phase-one timer so the BLE read is not started twice, then reads device
     * data over BLE.
     */
    public final OnBleMultiModeDevStatusListener bleDevStatusListener = new OnBleMultiModeDevStatusListener() {
        @Override
        public void onActivatorStatusChanged(int status) {
            // Set on every report, including 0 and 9, so after any status the preConnect2 retry no
            // longer applies.
            retried = true;
            L.d(TAG, "onActivatorStatusChanged type:" + status);
            if (status != 0 && status != 9) {
                MessageDispatcher.getInstance().removeMessage(sessionId, new MessageDispatcher.MessageEvent(1003));
                activateByBle();
            }
        }
    };

    /**
     * Registers the status listener before sending, so a status change reported during or after
     * the send is handled. It then writes token, ssid, pwd and mac on channel 1001.
     */
    private void sendActivateInfoByBle() {
        if (!activating.get()) return;
        L.d(TAG, "sendActivateInfoByBle");
        blePlugin.getTuyaBleController().registerMultiModeDevStatusListener(activatorBean.uuid, bleDevStatusListener);
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("token", activatorBean.token);
        paramsMap.put("ssid", activatorBean.ssid);
        paramsMap.put("pwd", activatorBean.pwd);
        paramsMap.put("mac", activatorBean.mac);
        blePlugin.getTuyaBleController().sendChannel(activatorBean.uuid, 1001, paramsMap, new OnBleSendChannelListener() {
            @Override
            public void onSuccess() {
                L.d(TAG, "sendChannel onSuccess");
                // Posting 1006 starts polling the cloud for the device by token while the 1003 and
                // 1004 timers keep running.
                MessageDispatcher.getInstance().sendMessage(sessionId, new MessageDispatcher.MessageEvent(1006));
            }

            @Override
            public void onFailure(int i, String s) {
                L.d(TAG, "sendChannel onFailure code:" + i + ", msg:" + s);
                // A send failure ends the session and drops the BLE link.
                failAndStop(i, s);
            }
        });
    }

    private void startPollingGetDevice() {
        if (!activating.get()) return;
        L.d(TAG, "startPollingGetDevice");
        // The task gets the token to search by and sessionId to report against; stopActivating
        // cancels it.
        pollTask = new PollingGetDeviceTask(activatorBean.token, sessionId);
        pollTask.start();
    }

    /**
     * Runs when the 1003 phase-one timer fires. If a devId was recorded through event 1012, the
     * device is queried directly; otherwise activation switches to the BLE data path.
     */
    private void checkOfflineDevExist() {
        if (!activating.get()) return;
        L.d(TAG, "checkOfflineDevExist");
        if (ParamChecker.isEmpty(state.devId)) {
            activateByBle();
        } else {
            queryDevice(state.devId);
        }
    }

    private void activateByBle() {
        if (!activating.get()) return;
        L.d(TAG, "activateByBle");
        // Reads device data on channel 2001 and passes it to activateDmDevice through event 1007;
        // a null payload is treated as bad data (207009).
        blePlugin.getTuyaBleController().revChannel(activatorBean.uuid, 2001, null, new OnBleRevChannelListener() {
            @Override
            public void onSuccess(Object o) {
                L.d(TAG, "revChannel onSuccess");
                if (o == null) {
                    failAndStop(207009, HardwareErrorCodes.getErrorMessage(207009));
                } else {
                    L.d(TAG, "revChannel onSuccess o:" + JSONObject.toJSONString(o));
                    MessageDispatcher.getInstance().sendMessage(sessionId, new MessageDispatcher.MessageEvent(1007, o));
                }
            }

            @Override
            public void onFailure(int i, String s) {
                L.d(TAG, "revChannel onFailure code:" + i + ", msg:" + s);
                failAndStop(i, s);
            }
        });
    }

    /**
     * Registers the device with the cloud from the BLE data. needSchema and packetMaxSize are
     * saved in state because sendActivatedInfo needs them after the cloud reply.
     */
    private void activateDmDevice(Object o) {
        if (!activating.get()) return;
        if (!(o instanceof BleWiFiDeviceBean)) {
            failAndStop(207009, HardwareErrorCodes.getErrorMessage(207009));
            return;
        }

        BleWiFiDeviceBean bleDev = (BleWiFiDeviceBean) o;
        state.needSchema = bleDev.needSchema;
        state.packetMaxSize = bleDev.packetMaxSize;

        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("uuid", activatorBean.uuid);
        // An empty or null device id is sent as an empty string rather than omitted.
        paramsMap.put("devId", ParamChecker.isEmpty(bleDev.devId) ? "" : bleDev.devId);
        paramsMap.put("encryptedAuthKey", bleDev.encryptedAuthKey);
        paramsMap.put("productKey", bleDev.productKey);
        paramsMap.put("softVer", bleDev.softVer);
        paramsMap.put("protocolVer", bleDev.protocolVer);
        paramsMap.put("baselineVer", bleDev.baselineVer);
        paramsMap.put("cadVer", bleDev.cadVer);
        paramsMap.put("cdVer", bleDev.cdVer);
        // Tokens of 10 or more characters are cut to characters 2 through 9. Example:
        // "xx12345678yy" sends "12345678". Shorter tokens are sent whole. Every flow that reaches
        // here has already rejected an empty token.
        paramsMap.put("token", activatorBean.token.length() >= 10 ? activatorBean.token.substring(2, 10) : activatorBean.token);
        paramsMap.put("firmwareKey", bleDev.productKeyStr);
        paramsMap.put("devAttribute", bleDev.devAttribute);
        // options and modules are sent as JSON strings, not nested objects; modules is always a
        // one-element array.
        paramsMap.put("options", JSON.toJSONString(new HashMap<String, Object>() {
            {
                put("isFK", bleDev.optionsIsFK);
                put("otaChannel", bleDev.optionsOtaChannel);
                put("udf", bleDev.optionsUdf);
            }
        }));

        List<Map<String, Object>> modules = new ArrayList<>();
        Map<String, Object> moduleMap = new HashMap<>();
        moduleMap.put("softVer", bleDev.modulesSoftVer);
        moduleMap.put("otaChannel", bleDev.modulesOtaChannel);
        moduleMap.put("online", bleDev.modulesOnline);
        modules.add(moduleMap);
        paramsMap.put("modules", JSONArray.toJSONString(modules));
        activatorApi.activeDmDevice(paramsMap, new Business.ResultListener<ActiveDmDeviceBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ActiveDmDeviceBean bean, String s) {
                L.d(TAG, "activeDmDevice onFailure errorCode:" + businessResponse.getErrorCode() + ", errorMsg:" + businessResponse.getErrorMsg());
                // The cloud's error code goes to the listener as the message, under the fixed code
                // 207012.
                failAndStop(207012, businessResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ActiveDmDeviceBean bean, String s) {
                L.d(TAG, "activeDmDevice onSuccess");
                if ("WIFI_ACTIVE".equals(bean.getResultCode())) {//设备以及激活
                    // An already active device skips the BLE send of activation info and is read
                    // from the device cache directly.
                    queryDevice(bean.getDevId());
                } else {
                    // Posting 1008 hands the cloud result to sendActivatedInfo through the
                    // dispatcher, off this callback.
                    MessageDispatcher.getInstance().sendMessage(sessionId, new MessageDispatcher.MessageEvent(1008, bean));
                }
            }
        });
    }

    /**
     * Sends the cloud's activation data to the device on BLE channel 1003. Schema fields are
     * included only when the device asked for them in its BLE data.
     */
    private void sendActivatedInfo(Object o) {
        if (!activating.get()) return;
        if (!(o instanceof ActiveDmDeviceBean)) {
            failAndStop(207009, HardwareErrorCodes.getErrorMessage(207009));
            return;
        }

        final ActiveDmDeviceBean dmDevice = (ActiveDmDeviceBean) o;
        state.localKey = dmDevice.getLocalKey();
        HashMap<String, Object> paramsMap = new HashMap<>();
        if (state.needSchema) {
            paramsMap.put("schema", dmDevice.getSchema());
            paramsMap.put("schemaId", dmDevice.getSchemaId());
        }
        paramsMap.put("devId", dmDevice.getDevId());
        paramsMap.put("capability", dmDevice.getCapability());
        paramsMap.put("resetFactory", dmDevice.getResetFactory());
        paramsMap.put("secKey", dmDevice.getSecKey());
        paramsMap.put("stdTimeZone", dmDevice.getStdTimeZone());
        paramsMap.put("timeZone", dmDevice.getTimeZone());
        paramsMap.put("dstIntervals", dmDevice.getDstIntervals());
        paramsMap.put("localKey", dmDevice.getLocalKey());
        paramsMap.put("packetMaxSize", state.packetMaxSize);

        blePlugin.getTuyaBleController().sendChannel(activatorBean.uuid, 1003, paramsMap, new OnBleSendChannelListener() {
            @Override
            public void onSuccess() {
                L.d(TAG, "sendActivatedInfo onSuccess");
                // On success, event 1009 hands the devId to queryDevice to load the device and
                // finish.
                MessageDispatcher.getInstance().sendMessage(sessionId, new MessageDispatcher.MessageEvent(1009, dmDevice.getDevId()));
            }

            @Override
            public void onFailure(int i, String s) {
                L.d(TAG, "sendActivatedInfo onFailure code:" + i + ", msg:" + s);
                // If the device did not take the activation data, the device just registered in
                // the cloud is removed before the session fails with the send's own code.
                removeDevice2(dmDevice.getDevId(), i, s);
            }
        });
    }

    /**
     * Loads the device through the cache manager. On success it updates the BLE controller,
     * registers the device with MeshRegistry when homeId is non-negative, and finishes the session
     * without disconnecting.
     */
    private void queryDevice(Object o) {
        if (!activating.get()) return;
        if (!(o instanceof String)) {
            failAndStop(207009, HardwareErrorCodes.getErrorMessage(207009));
            return;
        }
        if (devicePlugin == null) {
            L.d(TAG, "devicePlugin is null");
            failAndStop(207010, HardwareErrorCodes.getErrorMessage(207010));
            return;
        }

        devicePlugin.newTuyaDeviceDataCacheManager().getDevice(o.toString(), new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                L.d(TAG, "getDevice cacheManager getDevice onSuccess");
                updateBleController(deviceBean);
                if (activatorBean.homeId >= 0) {
                    MeshRegistry.register(activatorBean.homeId, deviceBean.devId);
                }
                finishSuccessWithDevice(deviceBean);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.d(TAG, "getDevice cacheManager getDevice onError errorCode:" + errorCode + ", errorMessage:" + errorMessage);
                // A cache lookup error fails with 207011, using the lookup's message.
                failAndStop(207011, errorMessage);
            }
        });
    }

    /**
     * Whichever way removal turns out, the session fails with the original send error; the removal
     * result is only logged.
     */
    private void removeDevice2(String devId, final int errCode, final String errMsg) {
        if (devicePlugin == null) {
            L.d(TAG, "devicePlugin is null");
            failAndStop(errCode, errMsg);
            return;
        }
        devicePlugin.newWiFiDeviceInstance(devId).removeDevice(new IResultCallback() {
            @Override
            public void onError(String s, String s1) {
                L.d(TAG, "removeDevice onError code:" + s + ", error:" + s1);
                failAndStop(errCode, errMsg);
            }

            @Override
            public void onSuccess() {
                failAndStop(errCode, errMsg);
            }
        });
    }

    /**
     * Registered only by the Zigbee sub-device flow. Protocol 65 messages count only when they
     * come from the gateway's devId. Protocol 33 messages go to handleSubDevAdd whatever device
     * sent them.
     */
    public final ITuyaMqttRetainChannelListener devMqttListener = new ITuyaMqttRetainChannelListener() {
        @Override
        public void onMessageReceived(MqttMessageBean mqttMessageBean) {
            if (!activating.get()) return;
            if (mqttMessageBean.getProtocol() == 65 && activatorBean.devId.equals(mqttMessageBean.getDataId())) {
                handleZigbeeRequest(mqttMessageBean);
            } else if (mqttMessageBean.getProtocol() == 33) {
                handleSubDevAdd(mqttMessageBean);
            }
        }
    };

    /**
     * Used only by the Wi-Fi enable flow. A protocol 1 message from the target device re-checks
     * the state with isRetry false, so a state other than 2 just keeps waiting.
     */
    public final ITuyaMqttRetainChannelListener wifiEnableMqttListener = new ITuyaMqttRetainChannelListener() {
        @Override
        public void onMessageReceived(MqttMessageBean mqttMessageBean) {
            if (!activating.get()) return;
            if (mqttMessageBean.getProtocol() == 1 && activatorBean.devId.equals(mqttMessageBean.getDataId())) {
                checkWifiEnableState(false);
            }
        }
    };

    /**
     * isRetry is true only when the 1010 timeout fires, which makes this the final check. From
     * MQTT it is false. Failures here use reportFailure, so the BLE link stays up.
     */
    private void checkWifiEnableState(final boolean isRetry) {
        if (!activating.get()) return;
        devicePlugin.newTuyaDeviceDataCacheManager().getDevice(activatorBean.devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                L.d(TAG, "mqtt listener getDevice onSuccess wifiEnableState:" + deviceBean.getWifiEnableState());
                // Only state 2 counts as Wi-Fi enabled. Any other state ends the session with
                // 207007 only when the 1010 timeout fires.
                if (deviceBean.getWifiEnableState() == 2) {
                    finishSuccessWithDevice(deviceBean);
                } else if (isRetry) {
                    reportFailure(207007, HardwareErrorCodes.getErrorMessage(207007));
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                L.d(TAG, "mqtt listener getDevice onError devId:" + activatorBean.devId + ", errorCode:" + errorCode + ", errorMessage:" + errorMessage);
                // A lookup error on the final check reports 207007; during MQTT-triggered checks
                // it ends the session with 207011 and the lookup's error code as the message.
                if (isRetry) {
                    reportFailure(207007, HardwareErrorCodes.getErrorMessage(207007));
                } else {
                    reportFailure(207011, errorCode);
                }
            }
        });
    }

    /**
     * The message's dataId is the gateway id. Only "add" messages fetch the sub-device, and the
     * result goes to SubDevCallback along with this service and the message.
     */
    private void handleSubDevAdd(MqttMessageBean mqttMessageBean) {
        L.d(TAG, mqttMessageBean.getData().toJSONString());
        String type = mqttMessageBean.getData().getString("type");
        String subDevId = mqttMessageBean.getData().getJSONObject("data").getString("devId");
        if ("add".equals(type)) {
            devicePlugin.newTuyaDeviceDataCacheManager().getSubDev(mqttMessageBean.getDataId(), subDevId, new SubDevCallback(this, mqttMessageBean, subDevId));
        }
    }

    /**
     * Handles the gateway's replies. reqType is read from the nested "data" object, and the
     * session ends only on a failed whitelist reply or a failed forward of network info.
     */
    private void handleZigbeeRequest(MqttMessageBean mqttMessageBean) {
        if (mqttMessageBean.getData() == null) {
            L.d(TAG, "mqtt data is null");
            return;
        }
        // A message without the nested object is logged and ignored, and the session keeps
        // waiting.
        if (!mqttMessageBean.getData().containsKey("data")) {
            L.d(TAG, "reqType:" + mqttMessageBean.getData().get("reqType"));
            return;
        }
        if ("zigbee_join_whitelist".equals(mqttMessageBean.getData().getJSONObject("data").getString("reqType"))) {
            L.d(TAG, "reqType:zigbee_join_whitelist");
            Integer errCode = mqttMessageBean.getData().getJSONObject("data").getInteger("errCode");
            // errCode 0 is success, and the session waits for the gateway's network info. A failed
            // reply ends it: errCode 1 maps to 207026, and anything else, including a missing
            // errCode, maps to 207025.
            if (errCode != null && errCode == 1) {
                failAndStop(207026, HardwareErrorCodes.getErrorMessage(207026));
            } else if (errCode == null || errCode != 0) {
                failAndStop(207025, HardwareErrorCodes.getErrorMessage(207025));
            }
        } else if ("zigbee_network_info".equals(mqttMessageBean.getData().getJSONObject("data").getString("reqType"))) {
            try {
                // Copies every entry of the gateway's "info" object into a plain map and forwards
                // it to the device on BLE channel 1004. A success only logs, and the session stays
                // open.
                JSONObject data = mqttMessageBean.getData().getJSONObject("data").getJSONObject("info");
                Map<String, Object> sendMap = new HashMap<>();
                for (String key : data.keySet()) {
                    sendMap.put(key, data.get(key));
                }
                L.d(TAG, JSONObject.toJSONString(sendMap));
                blePlugin.getTuyaBleController().sendChannel(activatorBean.uuid, 1004, sendMap, new OnBleSendChannelListener() {
                    @Override
                    public void onSuccess() {
                        L.d(TAG, " sendGatewayInfoByBle sendActivatedInfo onSuccess");
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        L.d(TAG, " sendGatewayInfoByBle sendActivatedInfo onFailure code:" + i + ", msg:" + s);
                        failAndStop(i, s);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                failAndStop(207015, HardwareErrorCodes.getErrorMessage(207015));
            }
        } else {
            // Other request types are logged and ignored.
            L.d(TAG, "reqType:" + mqttMessageBean.getData().get("reqType"));
        }
    }

    /**
     * First step of the Wi-Fi enable flow. The env result goes to sendWifiEnableInfo through event
     * 1011. A failure keeps the BLE link and reports 207012 with the cloud's error code as the
     * message.
     */
    private void fetchEnvInfo() {
        activatorApi.getEnv(new Business.ResultListener<EnvBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, EnvBean bean, String s) {
                L.d(TAG, "startWifiEnable getEnv onFailure errorCode:" + businessResponse.getErrorCode() + ", errorMsg:" + businessResponse.getErrorMsg());
                reportFailure(207012, businessResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, EnvBean bean, String s) {
                L.d(TAG, "startWifiEnable getEnv onSuccess");
                MessageDispatcher.getInstance().sendMessage(sessionId, new MessageDispatcher.MessageEvent(1011, bean));
            }
        });
    }

    /**
     * Maps device statuses 1 to 8 onto 207016 to 207023 in order; for example, status 3 reports
     * 207018. Any other status except 0 and 9 reports 207013. Statuses 0 and 9 are ignored, and
     * every failure here keeps the BLE link.
     */
    public final OnBleMultiModeDevStatusListener wifiEnableStatusListener = new OnBleMultiModeDevStatusListener() {
        @Override
        public void onActivatorStatusChanged(int status) {
            L.d(TAG, "wifi enable onActivatorStatusChanged type:" + status);
            if (status != 0 && status != 9) {
                switch (status) {
                    case 1:
                        reportFailure(207016, HardwareErrorCodes.getErrorMessage(207016));
                        break;
                    case 2:
                        reportFailure(207017, HardwareErrorCodes.getErrorMessage(207017));
                        break;
                    case 3:
                        reportFailure(207018, HardwareErrorCodes.getErrorMessage(207018));
                        break;
                    case 4:
                        reportFailure(207019, HardwareErrorCodes.getErrorMessage(207019));
                        break;
                    case 5:
                        reportFailure(207020, HardwareErrorCodes.getErrorMessage(207020));
                        break;
                    case 6:
                        reportFailure(207021, HardwareErrorCodes.getErrorMessage(207021));
                        break;
                    case 7:
                        reportFailure(207022, HardwareErrorCodes.getErrorMessage(207022));
                        break;
                    case 8:
                        reportFailure(207023, HardwareErrorCodes.getErrorMessage(207023));
                        break;
                    default:
                        reportFailure(207013, HardwareErrorCodes.getErrorMessage(207013));
                        break;
                }
            }
        }
    };

    /**
     * Registers the status listener before sending ssid, pwd, env and the network region on BLE
     * channel 1002. A successful send only logs; the result arrives through wifiEnableMqttListener
     * or the 1010 timeout.
     */
    private void sendWifiEnableInfo(Object o) {
        if (!activating.get()) return;
        if (!(o instanceof EnvBean)) {
            reportFailure(207009, HardwareErrorCodes.getErrorMessage(207009));
            return;
        }
        blePlugin.getTuyaBleController().registerMultiModeDevStatusListener(activatorBean.uuid, wifiEnableStatusListener);

        final EnvBean envBean = (EnvBean) o;
        String secket = envBean.getSecket();
        // The log records only that the env value arrived, not the value itself.
        L.d(TAG, "sendWifiEnableInfo secket received");

        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("ssid", activatorBean.ssid);
        paramsMap.put("pwd", activatorBean.pwd);
        paramsMap.put("env", secket);
        paramsMap.put("region", TuyaSmartNetWork.getRegion());
        blePlugin.getTuyaBleController().sendChannel(activatorBean.uuid, 1002, paramsMap, new OnBleSendChannelListener() {
            @Override
            public void onSuccess() {
                L.d(TAG, "sendWifiEnableInfo sendChannel onSuccess");
            }

            @Override
            public void onFailure(int i, String s) {
                L.d(TAG, "sendWifiEnableInfo sendChannel onFailure code:" + i + ", msg:" + s);
                reportFailure(i, s);
            }
        });
    }

    /**
     * Needs the Zigbee MAC stored by the pre-connect. It asks the gateway over MQTT protocol 64 to
     * whitelist that MAC, and the reply comes back as protocol 65 in devMqttListener.
     */
    private void sendZigbeeJoinWhitelist() {
        if (!activating.get()) return;
        if (state.zigbeeMac == null || ParamChecker.isEmpty(state.zigbeeMac.toString())) {
            failAndStop(207014, HardwareErrorCodes.getErrorMessage(207014));
            return;
        }
        HashMap<String, Object> reqMap = new HashMap<>();
        reqMap.put("reqType", "zigbee_join_whitelist");
        reqMap.put("cids", new String[]{state.zigbeeMac.toString()});
        reqMap.put("timeout", 30);

        devicePlugin.getMqttChannelInstance().sendDeviceMqttMessage(activatorBean.devId, reqMap, 64, new IResultCallback() {
            @Override
            public void onError(String s, String s1) {
                L.d(TAG, "mqtt send onError protocol:64, reqType:zigbee_join_whitelist, code:" + s + ", error:" + s1);
                // A send error fails with 207011 and uses the MQTT error code as the message.
                failAndStop(207011, s);
            }

            @Override
            public void onSuccess() {
                L.d(TAG, "mqtt send onSuccess protocol:64, reqType:zigbee_join_whitelist");
            }
        });
    }

    /**
     * Hands the BLE controller the new devId, the name, and at most the first six characters of
     * localKey as the login key for this uuid.
     */
    private void updateBleController(DeviceBean deviceBean) {
        BleControllerUpdateBean updateBean = new BleControllerUpdateBean();
        updateBean.devId = deviceBean.devId;
        updateBean.devName = deviceBean.name;
        updateBean.loginKey = getLocalKeyPrefix(deviceBean);
        blePlugin.getTuyaBleController().updateControllerBean(activatorBean.uuid, updateBean);
    }

    /**
     * Payloads that are not a DeviceBean are ignored, and the session keeps running.
     */
    private void handleDeviceInfo(Object o) {
        if (o instanceof DeviceBean) {
            DeviceBean bean = (DeviceBean) o;
            updateBleController(bean);
            finishSuccessWithDevice(bean);
        }
    }

    /**
     * Success never asks for a disconnect, so the BLE link stays up after a successful activation.
     */
    private void finishSuccessWithDevice(DeviceBean bean) {
        finishSuccess(bean, false);
    }

    /**
     * Ends the session but keeps the BLE link; the Wi-Fi enable flow uses this for its failures.
     */
    private void reportFailure(int errCode, String errMsg) {
        finishFailure(errCode, errMsg, null, false);
    }

    /**
     * Ends the session and disconnects the BLE device.
     */
    private void failAndStop(int errCode, String errMsg) {
        finishFailure(errCode, errMsg, null, true);
    }

    private void failAndStopWithData(int errCode, String errMsg, Object data) {
        finishFailure(errCode, errMsg, data, true);
    }

    /**
     * Cancels the three timers and unregisters from the dispatcher first, so no queued step runs
     * after cleanup. It then drops BLE and MQTT listeners, cancels polling, resets state and
     * clears the callbacks. The flag is cleared last, so a new start only succeeds after this
     * cleanup.
     */
    private void stopActivating(String uuid, boolean isNeedDisconnect) {
        MessageDispatcher.getInstance().removeMessage(sessionId, new MessageDispatcher.MessageEvent(1003));
        MessageDispatcher.getInstance().removeMessage(sessionId, new MessageDispatcher.MessageEvent(1004));
        MessageDispatcher.getInstance().removeMessage(sessionId, new MessageDispatcher.MessageEvent(1010));
        MessageDispatcher.getInstance().unregister(sessionId);
        // BLE cleanup needs a uuid; a disconnect happens only when the finishing path asked for
        // one.
        if (blePlugin != null && !ParamChecker.isEmpty(uuid)) {
            blePlugin.getTuyaBleController().unregisterMultiModeDevStatusListener(uuid, bleDevStatusListener);
            blePlugin.getTuyaBleController().unregisterMultiModeDevStatusListener(uuid, wifiEnableStatusListener);
            if (isNeedDisconnect) {
                blePlugin.getTuyaBleController().disconnectDevice(uuid);
            }
        }
        if (devicePlugin != null) {
            devicePlugin.getMqttChannelInstance().unRegisterMqttRetainChannelListener(devMqttListener);
            devicePlugin.getMqttChannelInstance().unRegisterMqttRetainChannelListener(wifiEnableMqttListener);
        }
        if (pollTask != null) {
            pollTask.cancel();
        }
        state.reset();
        listener = null;
        callback = null;
        pollTask = null;
        activating.set(false);
    }

    private boolean isSupportedDeviceType(int deviceType) {
        return deviceType == 101
                || deviceType == 301
                || deviceType == 304
                || deviceType == 403
                || deviceType == 404;
    }

    /**
     * Returns true once one check has failed the session. Checks run in order: homeId, token,
     * uuid, address, ssid, timeout. Example: a bean with homeId 0 and no token reports only
     * 207002.
     */
    private boolean checkCommonParams(@NonNull MultiModeActivatorBean bean) {
        if (bean.homeId <= 0) {
            L.d(TAG, "[checkParam] invalid 'homeId'.");
            failAndStop(207002, HardwareErrorCodes.getErrorMessage(207002));
            return true;
        }
        if (ParamChecker.isEmpty(bean.token)) {
            L.d(TAG, "[checkParam] invalid 'token'.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("token"));
            return true;
        }
        if (ParamChecker.isEmpty(bean.uuid)) {
            L.d(TAG, "[checkParam] 'uuid' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("uuid"));
            return true;
        }
        if (ParamChecker.isEmpty(bean.address)) {
            L.d(TAG, "[checkParam] 'address' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("address"));
            return true;
        }
        if (ParamChecker.isEmpty(bean.ssid)) {
            L.d(TAG, "[checkParam] 'ssid' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("ssid"));
            return true;
        }
        if (bean.timeout <= 0) {
            L.d(TAG, "[checkParam] invalid 'timeout'.");
            failAndStop(207004, HardwareErrorCodes.getErrorMessage(207004));
            return true;
        }
        return false;
    }

    /**
     * A gateway with no cached data counts as not enabled.
     */
    private boolean isZigbeeGatewaySubEnabled(String devId) {
        DeviceBean data = devicePlugin.getDataInstance().getDeviceBean(devId);
        if (data == null) {
            L.w(TAG, "gateway's data is null.");
            return false;
        }
        return data.getZigBeeBleSubEnableStatus() == 2;
    }

    /**
     * pwd is replaced in the caller's own bean, so later sends never put null into the parameter
     * maps.
     */
    private void setActivatorBean(MultiModeActivatorBean bean) {
        this.activatorBean = bean;
        if (activatorBean.pwd == null) {
            activatorBean.pwd = "";
        }
    }

    /**
     * A null bean gives an empty string, while a null localKey is returned as null. Keys shorter
     * than six characters come back whole. Example: "abcdef123" gives "abcdef".
     */
    private String getLocalKeyPrefix(DeviceBean devBean) {
        if (devBean == null) {
            return "";
        }
        String localKey = devBean.localKey;
        if (localKey != null && localKey.length() >= 6) {
            localKey = localKey.substring(0, 6);
        }
        return localKey;
    }

    /**
     * A busy service reports 207006 to this listener only and leaves the running session alone.
     */
    @Override
    public void startActivator(@NonNull MultiModeActivatorBean bean, IMultiModeActivatorListener listener) {
        L.d(TAG, "startActivator bean uuid:" + bean.uuid + ", deviceType:" + bean.deviceType);
        if (!activating.compareAndSet(false, true)) {
            L.d(TAG, "startActivator activating");
            if (listener != null)
                listener.onFailure(207006, HardwareErrorCodes.getErrorMessage(207006), null);
            return;
        }
        // The bean, listener and dispatcher registration are set before validation, so failAndStop
        // can report to the listener and clean up by uuid.
        setActivatorBean(bean);

        this.listener = listener;
        MessageDispatcher.getInstance().register(sessionId, busListener);
        // 配网类型参数检测
        if (!isSupportedDeviceType(bean.deviceType)) {
            // 不支持的配网类型
            failAndStop(207005, HardwareErrorCodes.getErrorMessage(207005));
            return;
        }

        // Types 101 and 301 run fully in the BLE controller. Types 304 and 404 use pre-connect
        // plus cloud polling, and 403 joins a sub-device through a Zigbee gateway.
        switch (bean.deviceType) {
            case 101:
            case 301:
                activateWifiBle(bean, listener);
                break;
            case 304:
            case 404:
                activateWifiBlePlus(bean);
                break;
            case 403:
                activateZigbeeSub(bean);
                break;
        }
    }

    /**
     * Accepts only types 304 and 404 and checks the common parameters except ssid. Only the
     * overall 1004 timer runs, and the pre-connect goes straight to reading device data over BLE.
     */
    @Override
    public void startBleActivator(@NonNull MultiModeActivatorBean bean, final IMultiModeActivatorListener listener) {
        L.d(TAG, "startBleActivator bean uuid:" + bean.uuid + ", deviceType:" + bean.deviceType);
        if (!activating.compareAndSet(false, true)) {
            L.d(TAG, "startBleActivator activating");
            if (listener != null)
                listener.onFailure(207006, HardwareErrorCodes.getErrorMessage(207006), null);
            return;
        }
        setActivatorBean(bean);

        this.listener = listener;
        MessageDispatcher.getInstance().register(sessionId, busListener);
        // 配网类型参数检测
        if (bean.deviceType != 304 &&
                bean.deviceType != 404) {
            // 不支持的配网类型
            failAndStop(207005, HardwareErrorCodes.getErrorMessage(207005));
            return;
        }

        // 公用参数检测
        if (bean.homeId <= 0) {
            L.d(TAG, "[checkParam] invalid 'homeId'.");
            failAndStop(207002, HardwareErrorCodes.getErrorMessage(207002));
            return;
        }
        if (ParamChecker.isEmpty(bean.token)) {
            L.d(TAG, "[startBleActivator] invalid 'token'.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("token"));
            return;
        }
        if (ParamChecker.isEmpty(bean.uuid)) {
            L.d(TAG, "[startBleActivator] 'uuid' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("uuid"));
            return;
        }
        if (ParamChecker.isEmpty(bean.address)) {
            L.d(TAG, "[startBleActivator] 'address' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("address"));
            return;
        }
        if (bean.timeout <= 0) {
            L.d(TAG, "[startBleActivator] invalid 'timeout'.");
            failAndStop(207004, HardwareErrorCodes.getErrorMessage(207004));
            return;
        }
        if (blePlugin == null) {
            L.d(TAG, "[wifiBlePlusActivator] tuyaBlePlugin is null.");
            failAndStop(207001, HardwareErrorCodes.getErrorMessage(207001));
            return;
        }

        MessageDispatcher.getInstance().sendMessageDelayed2(sessionId, new MessageDispatcher.MessageEvent(1004), bean.timeout);
        preConnect2(true);
    }

    /**
     * Needs ssid, devId and a positive timeout, but not homeId or token. Every failure here uses
     * reportFailure, so the BLE link is kept.
     */
    @Override
    public void startWifiEnable(@NonNull MultiModeActivatorBean bean, IMultiModeActivatorListener listener) {
        L.d(TAG, "startWifiEnable bean uuid:" + bean.uuid + ", deviceType:" + bean.deviceType);
        if (!activating.compareAndSet(false, true)) {
            L.d(TAG, "startWifiEnable doing");
            if (listener != null) {
                listener.onFailure(207006, HardwareErrorCodes.getErrorMessage(207006), null);
            }
            return;
        }
        setActivatorBean(bean);

        MessageDispatcher.getInstance().register(sessionId, busListener);
        this.listener = listener;
        if (ParamChecker.isEmpty(bean.ssid)) {
            L.d(TAG, "[startWifiEnable] 'ssid' cannot be empty.");
            reportFailure(207003, HardwareErrorCodes.getMissingParamMessage("ssid"));
            return;
        }
        if (ParamChecker.isEmpty(bean.devId)) {
            L.d(TAG, "[startWifiEnable] 'devId' cannot be empty.");
            reportFailure(207003, HardwareErrorCodes.getMissingParamMessage("devId"));
            return;
        }
        if (blePlugin == null) {
            L.d(TAG, "[startWifiEnable] tuyaBlePlugin is null.");
            reportFailure(207001, HardwareErrorCodes.getErrorMessage(207001));
            return;
        }
        if (devicePlugin == null) {
            L.d(TAG, "[startWifiEnable] devicePlugin is null.");
            reportFailure(207001, HardwareErrorCodes.getErrorMessage(207001));
            return;
        }
        if (bean.timeout <= 0) {
            L.d(TAG, "[startWifiEnable] invalid 'timeout'.");
            reportFailure(207004, HardwareErrorCodes.getErrorMessage(207004));
            return;
        }
        // The bean's uuid is replaced by the cached device's uuid for devId; later BLE sends and
        // listener registrations use it.
        DeviceBean deviceBean = devicePlugin.newTuyaDeviceDataCacheManager().getDev(bean.devId);
        activatorBean.uuid = deviceBean.uuid;

        // When 1010 fires, checkWifiEnableState(true) makes the final check. The MQTT listener is
        // registered before the env request, so a state report can be handled as soon as the flow
        // starts.
        MessageDispatcher.getInstance().sendMessageDelayed2(sessionId, new MessageDispatcher.MessageEvent(1010), bean.timeout);
        devicePlugin.getMqttChannelInstance().registerMqttRetainChannelListener(wifiEnableMqttListener);
        fetchEnvInfo();
    }

    /**
     * Reports through IResultCallback rather than the listener, with error codes turned into
     * strings. The pre-connect result goes to PreConnectListener together with this service.
     */
    @Override
    public void changeZigBeeSubToOldModel(@NonNull MultiModeActivatorBean bean, IResultCallback callback) {
        L.d(TAG, "changeZigBeeSubToOldModel bean uuid:" + bean.uuid + ", deviceType:" + bean.deviceType);
        if (!activating.compareAndSet(false, true)) {
            L.d(TAG, "changeZigBeeSubToOldModel doing");
            if (callback != null) {
                callback.onError("207006", HardwareErrorCodes.getErrorMessage(207006));
            }
            return;
        }
        this.callback = callback;
        setActivatorBean(bean);
        MessageDispatcher.getInstance().register(sessionId, busListener);
        if (!isSupportedDeviceType(bean.deviceType)) {
            // 配网类型参数检测
            failAndStop(207005, HardwareErrorCodes.getErrorMessage(207005));
            return;
        }
        if (ParamChecker.isEmpty(bean.uuid)) {
            L.d(TAG, "[checkParam] 'uuid' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("uuid"));
            return;
        }
        if (ParamChecker.isEmpty(bean.address)) {
            L.d(TAG, "[checkParam] 'address' cannot be empty.");
            failAndStop(207003, HardwareErrorCodes.getMissingParamMessage("address"));
            return;
        }
        if (bean.timeout <= 0) {
            L.d(TAG, "[checkParam] invalid 'timeout'.");
            failAndStop(207004, HardwareErrorCodes.getErrorMessage(207004));
            return;
        }
        MessageDispatcher.getInstance().sendMessageDelayed2(sessionId, new MessageDispatcher.MessageEvent(1004), bean.timeout);
        blePreConnect(new PreConnectListener(this));
    }

    @Override
    public void stopActivator(String uuid) {
        // An empty uuid or a missing BLE plugin returns without touching session state.
        if (ParamChecker.isEmpty(uuid)) {
            L.e(TAG, "[stopActivator] uuid is empty.");
            return;
        }
        if (blePlugin == null) {
            L.e(TAG, "[stopActivator] tuyaBlePlugin is null.");
            return;
        }
        blePlugin.getTuyaBleController().stopActivator(uuid);
        // Cleans up without disconnecting and without telling the listener, because stopActivating
        // clears it without calling it.
        stopActivating(uuid, false);
    }

    /**
     * Ignored once the session has ended, so a second success notifies no one. The listener and
     * the callback are both notified when set.
     */
    public void finishSuccess(DeviceBean deviceBean, boolean disconnect) {
        if (!activating.get()) return;
        if (listener != null) {
            listener.onSuccess(deviceBean);
        }
        if (callback != null) {
            callback.onSuccess();
        }
        String uuid = activatorBean != null ? activatorBean.uuid : null;
        stopActivating(uuid, disconnect);
    }

    /**
     * There is no flag check here, but stopActivating nulls listener and callback, so a repeated
     * failure only repeats the cleanup.
     */
    public void finishFailure(int code, String msg, Object data, boolean disconnect) {
        if (listener != null) {
            listener.onFailure(code, msg, data);
        }
        if (callback != null) {
            callback.onError(code + "", msg);
        }
        String uuid = activatorBean != null ? activatorBean.uuid : null;
        stopActivating(uuid, disconnect);
    }
}
