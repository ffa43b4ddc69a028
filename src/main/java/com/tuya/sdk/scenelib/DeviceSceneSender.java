/*
 * Sends a scene command to one device through the device plugin and reports success or failure to
 * the caller's callback. sendScene stores the device, command and callback in fields, sends the
 * command as JSON, arms a 5-second timeout and registers itself as the device's listener. If the
 * device's schema has a WR-mode data point, the id goes into waitingDevIds and a 1-second success
 * message is armed as well. Otherwise onDpUpdate waits for a report that touches a key of the
 * command. The send-error, timer and DP-report paths end in release(), which cancels pending
 * messages and destroys the device and model objects.
 */
package com.tuya.sdk.scenelib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.enums.ModeEnum;
import com.tuya.smart.home.sdk.api.IDevModel;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceSceneSender implements IDevListener {

    /**
     * device, devModel, params and callback are set by sendScene and read later by the handler,
     * onDpUpdate and release, so sendScene must run first.
     */
    public ITuyaDevice device;

    public IDevModel devModel;

    public Map<String, Object> params;

    public IResultCallback callback;

    public static final String TAG = "TuyaDeviceControl";

    public List<String> waitingDevIds = new ArrayList<>();

    public ITuyaDevicePlugin plugin;

    /**
     * Message codes used with handler; MSG_SUCCESS is only posted for devices with a WR data
     * point.
     */
    public static final int MSG_TIMEOUT = 1001;
    public static final int MSG_SUCCESS = 1002;

    /**
     * Runs on the main looper, so callbacks from the timers arrive on the UI thread. Both messages
     * end with release(), which cancels the pending timers.
     */
    public Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    if (callback != null) {
                        // Timeout is reported with the fixed code "103201" and message "timeout".
                        callback.onError("103201", "timeout");
                    }
                    release();
                    break;
                case MSG_SUCCESS:
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    release();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    public DeviceSceneSender() {
        waitingDevIds = new ArrayList<>();
    }

    /**
     * 发送场景
     *
     * @param devId    设备id
     * @param command  透传指令
     * @param callback 回调
     */
    public void sendScene(String devId, Map<String, Object> command, final IResultCallback callback) {
        // When no plugin is registered the method returns here without calling the callback or
        // arming any timer.
        plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin == null) {
            L.e(TAG, "ITuyaDevicePlugin is null");
            return;
        }
        device = plugin.newDeviceInstance(devId);
        params = command;
        this.callback = callback;
        devModel = plugin.getDevModel(TuyaSdk.getApplication(), devId);
        // A send error is passed straight to the caller and ends the wait. A send success is
        // ignored because the result comes later, from a DP report or a timer.
        devModel.sendScene(JSONObject.toJSONString(command), new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
                release();
            }

            @Override
            public void onSuccess() {
            }
        });

        // isDeviceControl becomes true as soon as any schema entry has WR mode, so one WR data
        // point among several others is enough.
        boolean isDeviceControl = false;
        DeviceBean deviceBean = plugin.getDataInstance().getDeviceBean(devId);
        if (deviceBean != null) {
            Map<String, SchemaBean> schemaBeanMap = deviceBean.getSchemaMap();
            if (schemaBeanMap != null && !schemaBeanMap.isEmpty()) {
                for (Map.Entry<String, SchemaBean> entry : schemaBeanMap.entrySet()) {
                    SchemaBean schemaBean = entry.getValue();
                    if (schemaBean.getMode().equals(ModeEnum.WR.getType())) {
                        isDeviceControl = true;
                        break;
                    }

                }
            }
        }

        // Example: for a WR device, MSG_SUCCESS fires at 1000 ms and its release() removes the
        // MSG_TIMEOUT still pending for 5000 ms. Adding the id to waitingDevIds makes onDpUpdate
        // ignore that device's reports, so only this timer reports success.
        if (isDeviceControl) {
            waitingDevIds.add(devId);
            handler.sendEmptyMessageDelayed(MSG_SUCCESS, 1000);
        }

        // Armed for every device; it fires only if no success or send error has called release()
        // within 5000 ms.
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 5000);

        // The listener is registered after the command has been sent.
        device.registerDevListener(this);
    }

    /**
     * Removing both messages keeps a timer that has not fired yet from calling the callback a
     * second time.
     */
    private void release() {
        handler.removeMessages(MSG_TIMEOUT);
        handler.removeMessages(MSG_SUCCESS);
        if (device != null) {
            device.onDestroy();
        }
        if (devModel != null) {
            devModel.onDestroy();
        }
    }

    @Override
    public void onDpUpdate(String devId, String dpStr) {
        // Reports from ids in waitingDevIds are skipped, because the 1-second timer reports those
        // devices.
        if (waitingDevIds.contains(devId)) return;
        Map<String, Object> dpMap = JSONObject.parseObject(dpStr,
                new TypeReference<LinkedHashMap<String, Object>>() {
                });
        Set<Map.Entry<String, Object>> changeSet = dpMap.entrySet();
        for (Map.Entry<String, Object> entry : changeSet) {
            // A report key counts only if the command maps it to a non-null value. Example:
            // command {"1": true} and report {"2": 30} keep waiting, while report {"1": true, "2":
            // 30} reports success on key "1" and stops the loop.
            if (params.get(entry.getKey()) == null) {
                continue;
            } else {
                if (callback != null) {
                    callback.onSuccess();
                }
                release();
                break;
            }
        }
    }

    /**
     * Removal, online, network and info events do not affect the result.
     */
    @Override
    public void onRemoved(String devId) {

    }

    @Override
    public void onStatusChanged(String devId, boolean online) {

    }

    @Override
    public void onNetworkStatusChanged(String devId, boolean status) {

    }

    @Override
    public void onDevInfoUpdate(String devId) {

    }

}
