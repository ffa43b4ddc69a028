/*
 * Runs EZ-mode network pairing and polls for the devices that join. setConfigParams must come
 * before onResume, which reads the token key, starts the hardware plugin's EZ broadcast with the
 * SSID, password and a token string, and arms a 2-second MSG_REQUEST_TOKEN timer; each tick asks
 * the token model for the token's status. Handler messages 8, 9 and 18 carry Result objects; a
 * failure other than EXPIRE, and every device list, re-arms the timer, so polling goes on until
 * reset or onDestroy sets stopped. Two gateway-id maps let each gateway count as found once and
 * get its online handling once per session.
 */
package com.tuya.sdk.hardware;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaCache;
import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.IModel;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.config.bean.ActiveTokenBean;
import com.tuya.smart.interior.device.ITuyaDeviceDataCacheManager;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EzConfigPresenter extends BasePresenter {
    public static final String TAG = "MultiEZSearchNew";
    public static final int MSG_REQUEST_TOKEN = 23;

    /**
     * Gateway ids already counted as new; an id stays here until reset, so a gateway can make
     * onFind fire at most once.
     */
    public Map<String, Boolean> discoveredGroups;
    public StatusCallback traceParams;
    public String ssid;
    public String password;
    public DiscoveryListener discoveryListener;
    public ConfigCallback tracker;
    public ConfigParams configParams;
    public String token;
    public final ActivatorModel tokenModel;
    /**
     * Set by reset and cleared by onResume; while true, handleMessage ignores every message and
     * scheduleTokenTimeout posts nothing, so late replies cannot restart polling.
     */
    public boolean stopped;

    /**
     * Gateway ids that have already had their online handling; cleared by onResume and reset, so a
     * resumed session notifies them again.
     */
    public Map<String, Boolean> notifiedOnline;
    public ITuyaHardwarePlugin hardwarePlugin;
    public ITuyaDevicePlugin devicePlugin;

    public EzConfigPresenter(Context context) {
        super(context);
        hardwarePlugin = PluginManager.service(ITuyaHardwarePlugin.class);
        devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        // The token model is handed this presenter's own handler, the same one that runs
        // handleMessage and the 2-second timer.
        tokenModel = new TokenModel(TuyaSmartNetWork.getAppContext(), this.mHandler);
        discoveredGroups = new HashMap<>();
        notifiedOnline = new HashMap<>();
        this.traceParams = new StatusCallback(new HashMap(), new HashMap(), new HashMap());
    }

    /**
     * Converts every gateway in a device-list reply to a DeviceBean and gives each online gateway
     * its online handling at most once. onFind receives the whole converted list, not only the new
     * entries, and only when the list held a gateway not seen before: polls returning A,B then
     * A,B,C then A,B,C call onFind with [A,B], then [A,B,C], then not at all.
     */
    private void handleDeviceList(ArrayList<GwDevResp> gateways) {
        List<GwDevResp> newGateways;
        List<DeviceBean> devices;
        DeviceBean device;
        if (devicePlugin == null) {
            return;
        }

        label87: {
            if (gateways != null && gateways.size() != 0) {
                newGateways = new ArrayList<>();
                devices = new ArrayList<>();
                Iterator iterator = gateways.iterator();
                while (iterator.hasNext()) {
                    GwDevResp gateway = (GwDevResp) iterator.next();
                    String gwId = gateway.getGwId();
                    device = devicePlugin.getDevListCacheManager().gwToDeviceBean(gateway);
                    if (discoveredGroups.get(gwId) == null) {
                        newGateways.add(gateway);
                        discoveredGroups.put(gwId, true);
                    }

                    if (gateway.getIsOnline()) {
                        if (notifiedOnline.get(gwId) == null) {
                            // Without a mesh id the device is fetched from the server first; with
                            // one it is reported online at once and its mesh id is bound to the
                            // gateway id.
                            if (TextUtils.isEmpty(gateway.getMeshId())) {
                                updateDevice(device);
                            } else {
                                notifyDeviceOnline(device);
                                MeshRegistry.bindMesh(gateway.getMeshId(), gateway.getGwId());
                            }

                            notifiedOnline.put(gwId, true);
                        }
                    } else {
                        // Offline gateways only record step "online" in the trace; they are not
                        // marked as notified, so a later poll that shows them online still
                        // triggers their handling.
                        if (traceParams != null) {
                            traceParams.getParams().put("step", "online");
                        }
                        if (tracker != null) {
                            HashMap params = new HashMap();
                            params.put("step", "online");
                            tracker.trace(null, params);
                        }
                    }

                    devices.add(device);
                }
                // Leaves the labelled block and skips the early return below; a null or empty list
                // falls through to that return and reports nothing.
                break label87;
            }

            return;
        }

        if (discoveryListener != null) {
            if (!newGateways.isEmpty()) {
                discoveryListener.onFind(devices);
            }
        }

    }

    private void notifyDeviceOnline(DeviceBean device) {
        if (discoveryListener != null) {
            discoveryListener.onDevOnline(device);
        }
    }

    /**
     * Fetches the device's details from the server through a fresh cache manager; onDevOnline is
     * called only on success, while an error is just logged and traced, so the listener never
     * hears of that device. The location report runs whenever latitude and longitude are both set,
     * even when devicePlugin is null.
     */
    private void updateDevice(DeviceBean device) {
        if (devicePlugin != null) {
            final ITuyaDeviceDataCacheManager cacheManager = devicePlugin.newTuyaDeviceDataCacheManager();
            if (traceParams != null) {
                traceParams.getParams().put("step", "update_device");
            }
            if (tracker != null) {
                HashMap params = new HashMap();
                params.put("step", "update_device");
                tracker.trace(null, params);
                cacheManager.setTraceIdAndBizDm(tracker.getTraceId(), "device_config_add");
            }

            cacheManager.getDevice(device.getDevId(), new ITuyaDataCallback<DeviceBean>() {
                @Override
                public void onSuccess(DeviceBean deviceBean) {
                    L.d("MultiEZSearchNew", "get device info from server success");
                    // The token key's cache entry, when present, is read as a Long: the home that the
                    // device is filed under.
                    Object key = TuyaCache.getInstance().getKey(configParams.getTokenKey());
                    if (key != null) {
                        // Registration happens before onDevOnline, so it is already in place when
                        // the listener runs.
                        MeshRegistry.register(((Long) key).longValue(), deviceBean.getDevId());
                    }

                    notifyDeviceOnline(deviceBean);
                }

                @Override
                public void onError(String s, String s1) {
                    L.d("MultiEZSearchNew", "get device info from server error");
                    if (tracker != null) {
                        HashMap params = new HashMap();
                        params.put("step", "update_device_failure");
                        tracker.trace(null, params);
                        cacheManager.setTraceIdAndBizDm(tracker.getTraceId(), "device_config_add");
                    }


                }
            });
        }

        if (!TextUtils.isEmpty(TuyaSdk.getLatitude()) && !TextUtils.isEmpty(TuyaSdk.getLongitude())) {
            LocationReporter reporter = new LocationReporter();
            reporter.reportDevice(device.getDevId());
        }

    }

    /**
     * A null hardware plugin makes this method and startConfig2 do nothing.
     */
    private void stopConfig2() {
        if (hardwarePlugin != null) {
            L.d("MultiEZSearchNew", "stop ez config");
            hardwarePlugin.getEZInstance().stopConfig();
        }

    }

    /**
     * Keeps the token for later status requests and starts the broadcast with region, token and
     * secret joined with no separator, so region "R", token "T" and secret "S" give "RTS"; then
     * arms the first status poll.
     */
    private void startConfigWithToken(ActiveTokenBean tokenBean) {
        this.token = tokenBean.getToken();
        this.startConfig2(TuyaSmartNetWork.getRegion() + tokenBean.getToken() + tokenBean.getSecret());
        this.scheduleTokenTimeout();
    }

    private void startConfig2(String configToken) {
        // Stopping first means a restart replaces a running broadcast instead of leaving two.
        stopConfig2();
        if (hardwarePlugin != null) {
            L.d("MultiEZSearchNew", "start ez config");
            hardwarePlugin.getEZInstance().startConfig(ssid, password, configToken);
        }
    }

    public StatusCallback getTraceParams() {
        return this.traceParams;
    }

    public void setConfigListener(ConfigCallback callback) {
        this.tracker = callback;
        // The token model gets the same tracker, so both report into one trace.
        this.tokenModel.setConfigListener(callback);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false without calling super keeps messages that arrive after reset from being
        // processed.
        if (stopped) {
            return false;
        } else {
            switch (message.what) {
                // token request failed
                case 8:
                    if (traceParams != null) {
                        traceParams.getParams().put("step", "token_failure");
                        if (message.obj instanceof Result) {
                            traceParams.getParams().put("errorCode", ((Result) message.obj).errorCode);
                        }
                    }
                    if (tracker != null) {
                        HashMap params = new HashMap();
                        params.put("step", "token_failure");
                        tracker.trace(null, params);
                    }

                    // An EXPIRE error ends polling; any other failure schedules another request in
                    // 2 seconds.
                    if (!TextUtils.equals(((Result) message.obj).getErrorCode(), "EXPIRE"))
                        scheduleTokenTimeout();
                    break;
                // device list received
                case 9:
                    // Re-arming before the list is handled keeps polling going while devices keep
                    // arriving.
                    scheduleTokenTimeout();
                    handleDeviceList((ArrayList) ((Result) message.obj).getObj());
                    break;
                // error list received
                case 18:
                    if (discoveryListener != null) {
                        discoveryListener.onFindErrorList((List) ((Result) message.obj).getObj());
                    }
                    break;
                // Fired by the 2-second timer; asks for the status of the token stored by
                // startConfigWithToken. As the last case it needs no break.
                case MSG_REQUEST_TOKEN:
                    if (traceParams != null) {
                        traceParams.getParams().put("step", "token");
                    }
                    if (tracker != null) {
                        HashMap params = new HashMap();
                        params.put("step", "token");
                        tracker.trace(null, params);
                    }

                    this.tokenModel.requestActiveToken(this.token);
            }

            return super.handleMessage(message);
        }
    }

    /**
     * configParams is read with no null check, so setConfigParams must run first. An empty token
     * key starts no broadcast and arms no poll, yet stopped and the online map are still cleared.
     */
    public void onResume() {
        this.stopped = false;
        String tokenKey = this.configParams.getTokenKey();
        if (!TextUtils.isEmpty(tokenKey)) {
            this.startConfigWithToken(new ActiveTokenBean(tokenKey));
        }

        this.notifiedOnline.clear();
    }

    /**
     * Only pending MSG_REQUEST_TOKEN messages are removed; any other message already queued is
     * dropped by the stopped check in handleMessage.
     */
    public void reset() {
        this.discoveredGroups.clear();
        this.notifiedOnline.clear();
        this.stopped = true;
        stopConfig2();
        this.mHandler.removeMessages(MSG_REQUEST_TOKEN);
    }

    public void setDiscoveryListener(DiscoveryListener listener) {
        this.discoveryListener = listener;
    }

    @Override
    public void onDestroy() {
        stopConfig2();
        ((IModel) this.tokenModel).onDestroy();
        // reset stops the broadcast a second time through the same plugin call, after the token
        // model is destroyed.
        this.reset();
    }

    private void scheduleTokenTimeout() {
        if (stopped) {
            return;
        }
        // The delay is in milliseconds; each device list or non-EXPIRE failure comes back here, so
        // requests repeat about every 2 seconds plus the reply time.
        this.mHandler.sendEmptyMessageDelayed(MSG_REQUEST_TOKEN, 2000L);
    }

    /**
     * SSID and password are copied now, so a later change made through the params object does not
     * alter what startConfig2 sends.
     */
    public void setConfigParams(ConfigParams params) {
        this.configParams = params;
        this.password = params.getPassword();
        this.ssid = configParams.getSsid();
    }

    /**
     * onFind gets the full list of a poll that held a new gateway, onDevOnline at most one call
     * per gateway id per session once its details are ready, and onFindErrorList the list carried
     * by message 18.
     */
    public interface DiscoveryListener {
        void onFind(List<DeviceBean> devices);

        void onDevOnline(DeviceBean device);

        void onFindErrorList(List<ConfigErrorRespBean> errors);
    }
}
