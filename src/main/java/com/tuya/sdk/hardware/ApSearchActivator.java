/*
 * Runs AP-mode device configuration through the hardware plugin and polls for activation through a
 * Handler message loop. startSearch registers for device config results and starts AP config,
 * records the phone's current SSID, and schedules MSG_GET_GW_LIST. Each such message asks the
 * model for the active token. Result messages 9, 8 and 18 then bind the first gateway, retry after
 * 2 s or report an error. While searching, a network event that finds a different SSID stops AP
 * config and re-enables the target network. stopSearch sets stopped, after which handleMessage
 * ignores every message.
 */
package com.tuya.sdk.hardware;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.utils.WiFiUtil;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.home.sdk.api.config.IApConnectListener;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.config.bean.ActiveTokenBean;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.interior.hardware.IDeviceHardwareConfigListener;
import com.tuya.smart.interior.log.ITuyaLogPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApSearchActivator extends BaseActivator implements NetWorkStatusEvent, IDeviceHardwareConfigListener {

    public static final String TAG = "APSearchUDP";
    public final ActivatorModel model;
    public static final int MSG_NETWORK_CHANGED = 1;
    public static final int MSG_GET_GW_LIST = 23;
    public String ssid;
    /**
     * Cleared by startSearch and set by stopSearch; while it is true, handleMessage drops messages
     * without passing them to super.
     */
    public volatile boolean stopped = false;
    public String password;
    public ITuyaHardwarePlugin hardwarePlugin;
    /**
     * True from startSearch until stopSearch or a handled network change; onEvent only reacts
     * while it is set.
     */
    public boolean searching;
    /**
     * SSID the phone was on when the search started; any other current SSID counts as a network
     * change.
     */
    public String apSsid;
    public ApConfigBuilder config;
    public ActiveTokenBean activeToken;

    public ITuyaLogPlugin logPlugin;

    public void setStatusCallback(StatusCallback callback) {
        this.statusCallback = callback;
    }

    @Override
    public void setConfigListener(ConfigCallback configListener) {
        this.configListener = configListener;
    }

    public StatusCallback statusCallback;
    public ConfigCallback configListener;

    public ApSearchActivator(ApConfigBuilder config) {
        super(config.getContext());
        this.hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
        this.logPlugin = PluginManager.service(ITuyaLogPlugin.class);
        ssid = config.getBssid();
        password = config.getPassword();
        this.config = config;
        // The model is given this activator's mHandler.
        model = new TokenModel(TuyaSmartNetWork.getAppContext(), mHandler);
        searching = false;
        // The event bus registration is what delivers onEvent; onDestroy unregisters it.
        TuyaSdk.getEventBus().register(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (stopped) {
            return false;
        }
        switch (msg.what) {
            case MSG_GET_GW_LIST:
                if (null != statusCallback) {
                    statusCallback.getParams().put("step", "token");
                }
                if (null != configListener) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("step", "token");
                    configListener.trace(null, map);
                }
                // activeToken must already be set through setActiveToken, because a null value
                // throws a NullPointerException here.
                model.requestActiveToken(activeToken.getToken());
                break;
            case MSG_NETWORK_CHANGED:
                L.d(TAG, "network changed and start bind device...");
                searching = false;
                if (hardwarePlugin != null) {
                    // Clearing searching first keeps onEvent from scheduling this step again. The
                    // target network is the one named by the builder's bssid.
                    hardwarePlugin.getAPInstance().stopConfig();
                }
                WiFiUtil.enableNetwork(config.getContext(), config.getBssid());
                break;
            case 9: // gateway list result
                try {

                    // Any failure in this cast or read is caught below and only printed, and no
                    // retry is scheduled in that case.
                    ArrayList<GwDevResp> list = (ArrayList<GwDevResp>) ((Result) msg.obj).getObj();
                    if (list.size() > 0) {
                        L.d(TAG, "bind gateway starting...");
                        if (deviceBinder != null) {
                            // Only the first gateway in the list is bound; an empty list schedules
                            // another poll in 2 s.
                            deviceBinder.bindGateway(list.get(0).getGwId());
                        }
                    } else {
                        requestGwListLater();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8: // token request failed
                if (null != statusCallback) {
                    statusCallback.getParams().put("step", "token_failure");
                    if (msg.obj instanceof Result) {
                        // The error code is recorded only when obj is a Result.
                        statusCallback.getParams().put("errorCode", ((Result) msg.obj).errorCode);
                    }
                }
                if (null != configListener) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("step", "token_failure");
                    configListener.trace(null, map);
                }
                // The error code EXPIRE ends the polling; any other failure retries after 2 s.
                if(!TextUtils.equals(((Result) msg.obj).getErrorCode(),"EXPIRE")){
                    requestGwListLater();
                }
                break;
            case 18: // activation error
                IApConnectListener listener = deviceBinder.listener;
                if (listener != null) {
                    // Reports code 1007, with the result payload serialized to JSON as the
                    // message.
                    listener.onActiveError("1007", JSONObject.toJSONString(((Result) msg.obj).getObj()));
                }
                break;
        }
        // Every message that gets this far, including any what value not listed above, still goes
        // to BaseActivator.handleMessage.
        return super.handleMessage(msg);
    }

    public void setActiveToken(ActiveTokenBean aliveToken) {
        this.activeToken = aliveToken;
    }

    private void requestGwListLater() {
        L.d(TAG, "getGWListLoop");
        // Each call queues one more token request 2000 ms ahead, so polling repeats every 2 s
        // until a gateway is found, the token expires, or stopSearch removes the pending message.
        mHandler.sendEmptyMessageDelayed(MSG_GET_GW_LIST, 2000);
    }

    @Override
    public void startSearch() {
        L.d(TAG, "start search...");
        if (hardwarePlugin != null) {
            hardwarePlugin.getHardwareInstance().registerDevConfigListener(this);
        }
        stopped = false;
        searching = true;
        if (hardwarePlugin != null) {
            // The third argument joins region, token and secret with no separator; for example,
            // region "AY", token "abc" and secret "xy" give "AYabcxy".
            hardwarePlugin.getAPInstance().startConfig(TuyaSdk.getApplication(), ssid, password, TuyaSmartNetWork.getRegion() + activeToken.getToken() + activeToken.getSecret());
        }
        // Read after startConfig; onEvent compares later SSIDs against this value.
        apSsid = WiFiUtil.getCurrentSSID(TuyaSdk.getApplication());
        requestGwListLater();
    }

    @Override
    public void stopSearch() {
        L.d(TAG, "stop search...");
        stopped = true;
        searching = false;
        if (hardwarePlugin != null) {
            hardwarePlugin.getAPInstance().stopConfig();
        }
        if (hardwarePlugin != null) {
            hardwarePlugin.getHardwareInstance().unRegisterDevConfigListener(this);
        }
        // Removing queued polls together with setting stopped ends the token loop; onDestroy
        // removes MSG_NETWORK_CHANGED separately.
        mHandler.removeMessages(MSG_GET_GW_LIST);
    }

    @Override
    public void onEvent(NetWorkStatusEventModel netWorkStatusEventModel) {
        L.d(TAG, "cur ssid name...." + WiFiUtil.getCurrentSSID(config.getContext()) + " apSsid: " + apSsid);
        if (searching) {
            String currentSsid = WiFiUtil.getCurrentSSID(config.getContext());
            if (!TextUtils.equals(apSsid, currentSsid)) {
                // Delayed by 500 ms. Repeated events can queue more than one message, because
                // searching is cleared only when the message is handled.
                mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGED, 500);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The bus is unregistered before stopSearch so no new network events arrive; stopSearch
        // then halts config and queued polls.
        model.onDestroy();
        TuyaSdk.getEventBus().unregister(this);
        stopSearch();
        mHandler.removeMessages(MSG_NETWORK_CHANGED);
        super.onDestroy();
    }

    @Override
    public void onDevConfigResult(String ret) {
        if (TextUtils.isEmpty(ret)) {
            L.d(TAG, "ret is null.");
            return;
        }
        L.d(TAG, "onDevConfigResult：" + ret);
        try {
            JSONObject jres = JSONObject.parseObject(ret);
            String type = jres.getString("type");
            // getInteger returns an Integer, so a missing errc fails on unboxing and ends in the
            // catch block, which only logs.
            int errc = jres.getInteger("errc");

            if (null != logPlugin) {
                Map<String, Object> map = new HashMap<>();
                map.put("device_config_log", jres);
                map.put("APErrorCode", errc);
                logPlugin.event("f4f2a110cb793fab83aa6a9ecb3ddbe3", map);
            }

            if (hardwarePlugin != null) {
                // The reported type is acknowledged and AP config is stopped whatever errc is.
                // Only a nonzero errc goes to the listener, as a string code with an empty
                // message.
                hardwarePlugin.getAPInstance().ackUpdate(type);
                hardwarePlugin.getAPInstance().stopConfig();
                if (errc != 0) {
                    IApConnectListener listener = deviceBinder.listener;
                    if (listener != null) {
                        listener.onActiveError(String.valueOf(errc), "");
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e.toString());
        }
    }
}
