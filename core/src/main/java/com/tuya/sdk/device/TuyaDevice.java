/*
 * Controls one device, identified by its id. The constructor registers the instance with the data
 * manager's report listeners, the MQTT retain channel and the SDK event bus, and onDestroy removes
 * all three registrations. Each incoming message is filtered by device id and passed to whichever
 * listeners are set; each listener slot holds one listener, and a new registration replaces the
 * old one. Dp writes go through the static publish, which picks the LAN or MQTT. Dp queries and
 * Wi-Fi signal requests use MQTT only. Cloud calls are built by params and sent by cloud, which
 * runs a local follow-up before telling the caller.
 */
package com.tuya.sdk.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.hardware.HardwareService;
import com.tuya.sdk.hardware.ResultCallback;
import com.tuya.sdk.mqtt.TuyaMqttChannel;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.android.mqtt.ITuyaMqttRetainChannelListener;
import com.tuya.smart.android.mqtt.MqttMessageBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.IWarningMsgListener;
import com.tuya.smart.home.sdk.callback.ITuyaDeviceUpgradeStatusCallback;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.device.bean.CommunicationEnum;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.WifiSignalListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One device of the home. Dps go to the device through the MQTT channel, or on the LAN when the
 * caller asks for it (or, in auto mode, when the device is reachable there); what the device
 * reports comes to the listeners registered here. Rename, remove, reset and properties go
 * through the cloud.
 */
public class TuyaDevice implements ITuyaDevice, TuyaDeviceDataManager.DpReportListener,
        ITuyaMqttRetainChannelListener, NetWorkStatusEvent {
    /**
     * Each name is the api of an ApiParams request, sent at version "1.0" by params or
     * getDeviceProperty.
     */
    static final String API_RENAME = "tuya.m.device.update";
    static final String API_REMOVE = "tuya.m.device.remove";
    static final String API_RESET = "tuya.m.device.reset";
    static final String API_PROPERTY_GET = "s.m.dev.property.get";
    static final String API_PROPERTY_SAVE = "s.m.dev.property.save";
    static final String API_DP_STAT = "tuya.m.dp.stat";
    static final String API_ICON = "tuya.m.device.icon.update";
    /** The LAN frame that carries dps to a device. */
    static final int LAN_CONTROL = 7;

    /**
     * The id that every incoming report, status change and MQTT message is checked against.
     */
    private final String devId;
    /**
     * One main-looper handler shared by all instances; post uses it so that LAN results reach
     * callbacks on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Each of the five slots holds one listener or null; onDestroy clears all of them.
     */
    private IDevListener devListener;
    private IDeviceListener deviceListener;
    private IWarningMsgListener warningListener;
    private ITuyaDeviceUpgradeStatusCallback upgradeListener;
    private WifiSignalListener signalListener;

    public TuyaDevice(String devId) {
        this.devId = devId;
        // These three registrations keep the instance reachable from long-lived singletons until
        // onDestroy undoes them.
        TuyaDeviceDataManager.getInstance().registerDpReportListener(this);
        TuyaMqttChannel.getInstance().registerMqttRetainChannelListener(this);
        TuyaSdk.getEventBus().register(this);
    }

    /**
     * The phone's network changed: the device listener hears it for this device.
     */
    @Override
    public void onEvent(NetWorkStatusEventModel model) {
        // Every instance hears every network change, so the event is not filtered by device id.
        if (devListener != null) {
            devListener.onNetworkStatusChanged(devId, model.isAvailable());
        }
    }

    /**
     * The device's other messages: warnings, upgrade state and the answer on its Wi-Fi signal.
     */
    @Override
    public void onMessageReceived(MqttMessageBean bean) {
        // Messages for other devices, and messages with no data object, are dropped before the
        // protocol is checked.
        if (!devId.equals(bean.getDataId()) || bean.getData() == null) {
            return;
        }
        if (bean.getProtocol() == TuyaMqttChannel.PROTOCOL_WARNING && warningListener != null) {
            // A protocol whose listener is null falls through and the message is ignored.
            warningListener.onWarnMessageArrived(bean.getData().getString("message"));
        } else if (bean.getProtocol() == TuyaMqttChannel.PROTOCOL_UPGRADE_STATUS && upgradeListener != null) {
            upgradeListener.onDeviceUpgradeStatus(devId, bean.getData().getIntValue("status"));
        } else if (bean.getProtocol() == TuyaMqttChannel.PROTOCOL_SIGNAL && signalListener != null) {
            signalListener.onSignalValueFind(bean.getData().getString("signal"));
            // The signal listener is used once: it is cleared after its answer, so a later signal
            // message with no request pending is ignored.
            signalListener = null;
        }
    }

    @Override
    public void publishDps(String dps, IResultCallback callback) {
        // With no mode given, auto mode is used.
        publishDps(dps, TYDevicePublishModeEnum.TYDevicePublishModeAuto, callback);
    }

    @Override
    public void publishDps(String dps, TYDevicePublishModeEnum mode, IResultCallback callback) {
        publish(devId, dps, mode, callback);
    }

    /**
     * Sends dps to a device: on the LAN when the mode asks for it, or in auto mode when the device
     * is reachable there; else through the MQTT channel.
     */
    static void publish(String devId, String dps, TYDevicePublishModeEnum mode, final IResultCallback callback) {
        // The payload keys are devId, dps and t, in that order. t is in seconds: 1700000000123 ms
        // becomes 1700000000.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("devId", devId);
        // dps is nested as a JSON object, not as a string; text that is not valid JSON makes
        // parseObject throw, so nothing is sent.
        data.put("dps", JSON.parseObject(dps));
        data.put("t", System.currentTimeMillis() / 1000);
        // Looked up on each call, so a hardware plugin registered later is picked up.
        HardwareService lan = lan();
        // Local mode always takes the LAN branch. Auto mode takes it only when the plugin exists
        // and the device is LAN-online; otherwise it uses MQTT. Example: auto mode with the device
        // offline on the LAN goes to MQTT.
        if (mode == TYDevicePublishModeEnum.TYDevicePublishModeLocal
                || (mode == TYDevicePublishModeEnum.TYDevicePublishModeAuto && lan != null && lanOnline(devId))) {
            // This branch runs only in local mode without a LAN layer; the error goes through
            // post, so it arrives on the main thread.
            if (lan == null) {
                post(callback, ERROR_LAN, "the device is not reachable on the LAN");
                return;
            }
            // The JSON payload is sent as UTF-8 bytes in a LAN_CONTROL frame. The MQTT branch
            // passes the callback straight to the channel, so its thread depends on the channel,
            // not on MAIN.
            lan.sendCommand(devId, LAN_CONTROL, JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8), new ResultCallback() {
                @Override
                public void onSuccess() {
                    post(callback, null, null);
                }

                @Override
                public void onError(String code, String error) {
                    post(callback, code, error);
                }
            });
        } else {
            TuyaMqttChannel.getInstance().sendDeviceMqttMessage(devId, data, TuyaMqttChannel.PROTOCOL_DP_PUBLISH, callback);
        }
    }

    /**
     * SDK-side error codes, used alongside the cloud's own codes. updateIcon also reports an
     * unreadable file with ERROR_NO_DEVICE.
     */
    static final String ERROR_LAN = "11001";
    static final String ERROR_NO_DEVICE = "11002";

    /**
     * Null when no hardware plugin is registered, or when its instance is not a HardwareService.
     */
    private static HardwareService lan() {
        ITuyaHardwarePlugin plugin = PluginManager.service(ITuyaHardwarePlugin.class);
        return plugin != null && plugin.getHardwareInstance() instanceof HardwareService
                ? (HardwareService) plugin.getHardwareInstance() : null;
    }

    private static boolean lanOnline(String devId) {
        DeviceBean device = TuyaDeviceDataManager.getInstance().getDeviceBean(devId);
        // False for a device not in the cache, so auto mode sends to it by MQTT.
        return device != null && device.getCommunicationOnline(CommunicationEnum.LAN);
    }

    /**
     * Dps by dp code, sent by dp id.
     */
    @Override
    public void publishCommands(Map<String, Object> dpCodes, IResultCallback callback) {
        // The schema is null when the device is not cached; the callback is then called on this
        // thread, not posted.
        Map<String, SchemaBean> schema = TuyaDeviceDataManager.getInstance().getSchema(devId);
        if (schema == null) {
            callback.onError(ERROR_NO_DEVICE, "no schema for device " + devId);
            return;
        }
        Map<String, Object> dps = new LinkedHashMap<>();
        for (Map.Entry<String, Object> command : dpCodes.entrySet()) {
            // Each code is compared with every schema entry. A code that the schema lacks is
            // dropped without error, so "{}" is still published when none match. Example:
            // {"switch": true} with schema id "1", code "switch", becomes {"1": true}, sent in
            // auto mode.
            for (SchemaBean bean : schema.values()) {
                if (command.getKey().equals(bean.getCode())) {
                    dps.put(bean.getId(), command.getValue());
                }
            }
        }
        publishDps(JSON.toJSONString(dps), callback);
    }

    @Override
    public void renameDevice(final String name, final IResultCallback callback) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", name);
        // The local changes below run only after the cloud has accepted the rename.
        cloud(API_RENAME, data, callback, new Runnable() {
            @Override
            public void run() {
                DeviceRespBean device = TuyaDeviceDataManager.getInstance().getDevRespBean(devId);
                if (device != null) {
                    // Changes the cached bean in place, then posts DevUpdateEventModel with the
                    // device's parent id so that other views reload it.
                    device.name = name;
                    TuyaSdk.getEventBus().post(new DevUpdateEventModel(devId, device.getDeviceTopo().getParentDevId()));
                }
                if (devListener != null) {
                    devListener.onDevInfoUpdate(devId);
                }
            }
        });
    }

    @Override
    public void removeDevice(IResultCallback callback) {
        // Removal and reset share one follow-up step; the cache is cleared only after the cloud
        // succeeds.
        cloud(API_REMOVE, new LinkedHashMap<String, Object>(), callback, removed());
    }

    @Override
    public void resetFactory(IResultCallback callback) {
        cloud(API_RESET, new LinkedHashMap<String, Object>(), callback, removed());
    }

    private Runnable removed() {
        return new Runnable() {
            @Override
            public void run() {
                // removeDevCache empties the cache entry, so getDeviceBean returns null for this
                // id from then on.
                TuyaDeviceDataManager.getInstance().removeDevCache(devId);
                if (devListener != null) {
                    devListener.onRemoved(devId);
                }
                if (deviceListener != null) {
                    deviceListener.onRemoved(devId);
                }
            }
        };
    }

    @Override
    public boolean isMqttConnect() {
        // Reports the state of the shared MQTT connection, not anything about this device.
        return TuyaMqttChannel.getInstance().isServerConnect();
    }

    @Override
    public void registerDevListener(IDevListener listener) {
        devListener = listener;
    }

    @Override
    public void unRegisterDevListener() {
        devListener = null;
    }

    @Override
    public void registerDeviceListener(IDeviceListener listener) {
        deviceListener = listener;
    }

    @Override
    public void onDpReport(String reportDevId, Map<String, Object> dps) {
        // The data manager calls every registered instance for every report, so each instance
        // keeps only its own.
        if (!devId.equals(reportDevId)) {
            return;
        }
        if (devListener != null) {
            // devListener gets the reported dps as JSON keyed by dp id. deviceListener gets them
            // keyed by dp code through toDpCodes, where ids missing from the schema stay as they
            // are.
            devListener.onDpUpdate(devId, JSON.toJSONString(dps));
        }
        if (deviceListener != null) {
            deviceListener.onDpUpdate(devId, TuyaDeviceDataManager.getInstance().toDpCodes(devId, dps));
        }
    }

    @Override
    public void onStatusChanged(String changedDevId, boolean online) {
        if (!devId.equals(changedDevId)) {
            return;
        }
        if (devListener != null) {
            devListener.onStatusChanged(devId, online);
        }
        if (deviceListener != null) {
            deviceListener.onStatusChanged(devId, online);
        }
    }

    /**
     * Asks the device to report the given dps; they come to the listeners as a report.
     */
    private void query(List<?> dpIds, IResultCallback callback) {
        // The dpId value is the list as given, with String or Integer entries depending on the
        // caller. The answer arrives later as a dp report, not through the callback.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("devId", devId);
        data.put("dpId", dpIds);
        TuyaMqttChannel.getInstance().sendDeviceMqttMessage(devId, data, TuyaMqttChannel.PROTOCOL_DP_QUERY, callback);
    }

    @Override
    public void getDp(String dpId, IResultCallback callback) {
        List<String> dpIds = new ArrayList<>();
        dpIds.add(dpId);
        query(dpIds, callback);
    }

    @Override
    public void getDpList(List<String> dpIds, IResultCallback callback) {
        query(dpIds, callback);
    }

    /**
     * dps: a JSON object whose keys are the dp ids to report.
     */
    @Override
    public void queryData(String dps, IResultCallback callback) {
        // Only the keys are used and the values are ignored: {"1":null,"2":0} asks for ["1","2"].
        query(new ArrayList<>(JSON.parseObject(dps).keySet()), callback);
    }

    @Override
    public void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> dpIds, IResultCallback callback) {
        query(dpIds, callback);
    }

    @Override
    public void requestWifiSignal(final WifiSignalListener listener) {
        // Set before sending, so an answer that arrives quickly finds it. A second request
        // replaces the first one's listener.
        signalListener = listener;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("devId", devId);
        TuyaMqttChannel.getInstance().sendDeviceMqttMessage(devId, data, TuyaMqttChannel.PROTOCOL_SIGNAL_QUERY, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                // Cleared when the send fails. On success nothing happens here, because the value
                // arrives as a PROTOCOL_SIGNAL message.
                signalListener = null;
                listener.onError(code, error);
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    @Override
    public void registerWarnMessageListener(IWarningMsgListener listener) {
        warningListener = listener;
    }

    @Override
    public void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback callback) {
        upgradeListener = callback;
    }

    @Override
    public void getDeviceProperty(final IPropertyCallback<Map> callback) {
        // The request carries devId and bizType 0, and the cloud's JSON object is handed to the
        // callback as it is.
        ApiParams params = params(API_PROPERTY_GET, new LinkedHashMap<String, Object>());
        params.putPostData("bizType", 0);
        new Business().asyncRequest(params, new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse response, JSONObject result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, JSONObject result, String apiName) {
                callback.onSuccess(result);
            }
        });
    }

    @Override
    public void saveDeviceProperty(String code, String value, IResultCallback callback) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bizType", 0);
        data.put("code", code);
        data.put("value", value);
        // There is no local follow-up step; the callback learns only success or failure.
        cloud(API_PROPERTY_SAVE, data, callback, null);
    }

    @Override
    public void getDataPointStat(DataPointTypeEnum type, long date, int variableCycle, String dpId,
                                 final IGetDataPointStatCallback callback) {
        Map<String, Object> data = new LinkedHashMap<>();
        // The enum is sent by its constant name, and the result goes back to the caller as a JSON
        // string.
        data.put("type", type.name());
        data.put("date", date);
        data.put("variableCycle", variableCycle);
        data.put("dpId", dpId);
        new Business().asyncRequest(params(API_DP_STAT, data), new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse response, JSONObject result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, JSONObject result, String apiName) {
                callback.onSuccess(JSON.toJSONString(result));
            }
        });
    }

    @Override
    public void updateIcon(File file, IResultCallback callback) {
        Map<String, Object> data = new LinkedHashMap<>();
        try {
            // Reads the whole file into memory and encodes it as Base64 without line breaks. A
            // read failure is reported at once, and no request is sent.
            data.put("icon", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
        } catch (IOException e) {
            callback.onError(ERROR_NO_DEVICE, "icon not readable: " + e.getMessage());
            return;
        }
        cloud(API_ICON, data, callback, null);
    }

    @Override
    public void onDestroy() {
        // Undoes the three constructor registrations. After this, no report, message or network
        // event reaches this instance, and the listener slots are emptied.
        TuyaDeviceDataManager.getInstance().unRegisterDpReportListener(this);
        TuyaMqttChannel.getInstance().unRegisterMqttRetainChannelListener(this);
        TuyaSdk.getEventBus().unregister(this);
        devListener = null;
        deviceListener = null;
        warningListener = null;
        upgradeListener = null;
        signalListener = null;
    }

    private ApiParams params(String api, Map<String, Object> data) {
        // Every cloud call from here requires a session and sends devId first, then the given
        // entries in insertion order.
        ApiParams params = new ApiParams(api, "1.0");
        params.setSessionRequire(true);
        params.putPostData("devId", devId);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            params.putPostData(entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * Calls the cloud about this device; on success runs the given step, then tells the callback.
     */
    private void cloud(String api, Map<String, Object> data, final IResultCallback callback, final Runnable onSuccess) {
        // Uses the boolean variant of the request, so only success or failure matters and the
        // returned value is not read.
        new Business().asyncRequestBoolean(params(api, data), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean result, String apiName) {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String apiName) {
                // The local step runs before the callback, so the cache and listeners are already
                // updated when the caller hears of success. A null callback is allowed.
                if (onSuccess != null) {
                    onSuccess.run();
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    private static void post(final IResultCallback callback, final String code, final String error) {
        // A null callback drops the result. A null code means success; any other code is passed to
        // onError with its message.
        if (callback == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (code == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, error);
                }
            }
        });
    }
}
