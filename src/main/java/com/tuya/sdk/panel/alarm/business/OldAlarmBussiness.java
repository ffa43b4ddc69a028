/*
 * Wraps the linkage-timer API for a single device under a gateway: add, update, remove, status
 * toggle and list. Add, update and list scope requests by bizId set to the gateway id and type
 * "device". Remove and status change identify the timer by its numeric id alone. Add and update
 * read the device's timezone from the SDK's cached DeviceBean. Every request requires a session
 * and reports asynchronously through the given listener.
 */
package com.tuya.sdk.panel.alarm.business;

import android.text.TextUtils;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;

/**
 * GW Alarm业务实现类
 */
public class OldAlarmBussiness extends Business {


    private static final String TUYA_GW_ALARM_TIMER_ADD = "s.m.linkage.timer.add.v2";
    private static final String TUYA_GW_ALARM_TIMER_UPDATE = "s.m.linkage.timer.update.v2";
    private static final String TUYA_GW_ALARM_TIMER_REMOVE = "s.m.linkage.timer.remove";
    private static final String TUYA_GW_ALARM_TIMER_GET_LIST = "s.m.linkage.timer.get.v2";
    private static final String TUYA_GW_ALARM_TIMER_STATUS = "s.m.linkage.timer.status";

    public void addAlarmTimer(String gwId, String devId, AlarmTimerBean alarmTimerBean, ResultListener<Integer> listener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_ADD, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", gwId);
        apiParams.putPostData("type", "device");
        apiParams.putPostData("devId", devId);
        // dev is used without a check, so devId must resolve to a device already held by the SDK
        // data instance.
        DeviceBean dev=TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        String timezoneId=dev.getTimezoneId();
        // Unlike the group variant, the fallback is the phone's timezone id, and both paths then
        // pass through getTimezoneGCMById, so the sent value has the same form either way.
        if(TextUtils.isEmpty(timezoneId)){
            timezoneId= TyCommonUtil.getTimeZoneId();
        }
        apiParams.putPostData("timeZone",TyCommonUtil.getTimezoneGCMById(timezoneId));
        apiParams.putPostData("time", alarmTimerBean.getTime());
        apiParams.putPostData("loops", alarmTimerBean.getLoops());
        apiParams.putPostData("status", alarmTimerBean.getStatus());
        // devId is quoted as a JSON string, unlike the numeric group id; devId "abc" with value
        // {"1":true} gives {"devId": "abc","dps":{"1":true}}.
        apiParams.putPostData("instruct", "{\"devId\": \"" + devId + "\",\"dps\":" + alarmTimerBean.getValue() + "}");
        asyncRequest(apiParams, Integer.class, listener);
    }

    public void updateAlarmTimer(String gwId, String devId, AlarmTimerBean alarmTimerBean, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_UPDATE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", gwId);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("type", "device");
        // Identifies which stored timer this update replaces.
        apiParams.putPostData("id", alarmTimerBean.getId());
        // Update sends the device's timezone in the same converted form as add.
        DeviceBean dev=TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        String timezoneId=dev.getTimezoneId();
        if(TextUtils.isEmpty(timezoneId)){
            timezoneId= TyCommonUtil.getTimeZoneId();
        }
        apiParams.putPostData("timeZone",TyCommonUtil.getTimezoneGCMById(timezoneId));
        apiParams.putPostData("time", alarmTimerBean.getTime());
        apiParams.putPostData("loops", alarmTimerBean.getLoops());
        apiParams.putPostData("status", alarmTimerBean.getStatus());
        apiParams.putPostData("instruct", "{\"devId\": \"" + devId + "\",\"dps\":" + alarmTimerBean.getValue() + "}");
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Only the timer id is needed; no gateway, device or type is sent.
     */
    public void removeAlarmTimer(long id, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_REMOVE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("id", id);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * The status int is sent unchanged; callers decide what values mean on and off.
     */
    public void updateAlarmTimerStatus(long id, int status, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_STATUS, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("id", id);
        apiParams.putPostData("status", status);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * Scoped by gateway id only, so timers of every device type "device" under that gateway are
     * returned.
     */
    public void getAlarmTimerList(String gwId, ResultListener<ArrayList<AlarmTimerBean>> listResultListener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_GET_LIST, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", gwId);
        apiParams.putPostData("type", "device");
        asyncArrayList(apiParams, AlarmTimerBean.class, listResultListener);
    }
}
