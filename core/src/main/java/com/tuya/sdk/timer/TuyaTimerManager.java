/*
 * Reads and edits cloud-kept timers for one device or group, each call naming the task, sent as
 * category, and the target id. Every request is built by params, which decides from the id whether
 * the target is a group, and the write calls go through call, which reduces the answer to success
 * or the response's error code and message. Adds and edits also send an instruct JSON naming the
 * device and its dps, plus the zone from timeZone; the list call rebuilds the cloud's entries into
 * Timer objects inside a TimerTask with the requested name.
 */
package com.tuya.sdk.timer;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The timers of a device or group, grouped in named tasks, kept by the cloud. A timer sets its dps
 * at its time on the days that loops marks ("0111110": Sunday first).
 */
public class TuyaTimerManager {
    static final String API_ADD = "s.m.linkage.timer.add.v2";
    static final String API_UPDATE = "s.m.linkage.timer.update.v2";
    static final String API_REMOVE = "s.m.linkage.timer.remove";
    static final String API_LIST = "s.m.linkage.timer.get.v2";
    static final String API_STATUS = "s.m.linkage.timer.status";

    private static ApiParams params(String api, String taskName, String devId) {
        ApiParams params = new ApiParams(api, "1.0");
        params.setSessionRequire(true);
        params.putPostData("bizId", devId);
        // A group's timers are kept under its id.
        boolean group = devId != null && devId.matches("\\d{1,18}")
                && TuyaHomeSdk.getDataInstance().getGroupBean(Long.parseLong(devId)) != null;
        // An id counts as a group only when it is 1 to 18 digits, so Long.parseLong cannot
        // overflow, and the data cache holds a group with it: "123" with a cached group gives
        // "device_group", "123" without one or "abc" gives "device", and null gives "device".
        params.putPostData("type", group ? "device_group" : "device");
        // The task name is sent as category, and the list call checks it again on the way back.
        params.putPostData("category", taskName);
        return params;
    }

    public void getTimerWithTask(final String taskName, String devId, final IGetTimerWithTaskCallback callback) {
        new Business().asyncArrayList(params(API_LIST, taskName, devId), JSONObject.class, new Business.ResultListener<ArrayList<JSONObject>>() {
            @Override
            public void onFailure(BusinessResponse response, ArrayList<JSONObject> result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, ArrayList<JSONObject> result, String apiName) {
                List<Timer> timers = new ArrayList<>();
                for (JSONObject item : result) {
                    // Entries without a category are kept; entries whose category differs are
                    // dropped, so asking for "schedule" skips an entry tagged "other".
                    if (item.containsKey("category") && !taskName.equals(item.getString("category"))) {
                        continue;
                    }
                    Timer timer = new Timer();
                    timer.setTimerId(item.getString("id"));
                    timer.setLoops(item.getString("loops"));
                    // getIntValue gives 0 when status is missing, the same value the status call
                    // sends for off.
                    timer.setStatus(item.getIntValue("status"));
                    timer.setValue(item.getString("value"));
                    timer.setTime(item.getString("time"));
                    timers.add(timer);
                }
                // A task is returned even when nothing matches, holding an empty list.
                TimerTask task = new TimerTask();
                task.setTimerTaskName(taskName);
                task.setTimerList(timers);
                callback.onSuccess(task);
            }
        });
    }

    /**
     * The timer's action for the cloud: the device and the dps that it sets.
     */
    private static String instruct(String devId, Object dps) {
        // For devId "abc" and dps {"1":true} this gives {"devId":"abc","dps":{"1":true}}.
        JSONObject instruct = new JSONObject();
        instruct.put("devId", devId);
        instruct.put("dps", dps);
        return instruct.toJSONString();
    }

    /**
     * The zone that the edit screen shows: the device's, or a group's (no device) the account's;
     * else the phone's.
     */
    private static String timeZone(String devId) {
        DeviceBean device = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        String zone = device != null ? device.getTimezoneId() : TuyaHomeSdk.getUserInstance().getUser().getTimezoneId();
        // Whichever zone id wins is converted by getTimezoneGCMById before it is sent.
        return TyCommonUtil.getTimezoneGCMById(TextUtils.isEmpty(zone) ? TyCommonUtil.getTimeZoneId() : zone);
    }

    public void addTimerWithTask(String taskName, String devId, String loops, Map<String, Object> dps, String time,
                                 IResultStatusCallback callback) {
        ApiParams params = params(API_ADD, taskName, devId);
        params.putPostData("time", time);
        params.putPostData("loops", loops);
        // New timers are created switched on; updateTimerStatusWithTask is the call that turns one
        // off.
        params.putPostData("status", 1);
        params.putPostData("timeZone", timeZone(devId));
        params.putPostData("instruct", instruct(devId, dps));
        call(params, callback);
    }

    /**
     * instruct: a JSON array of {"dps": {...}, "time": "08:00"}; its first entry is the timer's new
     * action. An edited timer is on.
     */
    public void updateTimerWithTask(String taskName, String devId, String timerId, String loops, String instruct,
                                    IResultStatusCallback callback) {
        // Only the first entry is read, and an empty array throws here before any request is sent;
        // [{"dps":{"1":false},"time":"22:30"}] sends time "22:30" and dps {"1":false}.
        JSONObject action = JSON.parseArray(instruct).getJSONObject(0);
        ApiParams params = params(API_UPDATE, taskName, devId);
        params.putPostData("id", timerId);
        params.putPostData("time", action.getString("time"));
        params.putPostData("loops", loops);
        params.putPostData("status", 1);
        params.putPostData("timeZone", timeZone(devId));
        // The dps are wrapped with the device id again, in the same shape the add call sends.
        params.putPostData("instruct", instruct(devId, action.get("dps")));
        call(params, callback);
    }

    public void removeTimerWithTask(String taskName, String devId, String timerId, IResultStatusCallback callback) {
        ApiParams params = params(API_REMOVE, taskName, devId);
        params.putPostData("id", timerId);
        call(params, callback);
    }

    public void updateTimerStatusWithTask(String taskName, String devId, String timerId, boolean isOpen,
                                          IResultStatusCallback callback) {
        ApiParams params = params(API_STATUS, taskName, devId);
        params.putPostData("id", timerId);
        // true is sent as 1 and false as 0.
        params.putPostData("status", isOpen ? 1 : 0);
        call(params, callback);
    }

    private static void call(ApiParams params, final IResultStatusCallback callback) {
        // The boolean body is not inspected; any success response reaches onSuccess.
        new Business().asyncRequestBoolean(params, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse response, Boolean result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, Boolean result, String apiName) {
                callback.onSuccess();
            }
        });
    }
}
