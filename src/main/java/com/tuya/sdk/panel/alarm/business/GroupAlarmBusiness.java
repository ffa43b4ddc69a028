/*
 * Sends session-bound requests to the linkage-timer API for one device group: reading its timer
 * list, adding a timer and updating one. Every request names the group the same way, with bizId
 * set to the numeric group id and type set to "device_group". Add and update also send a timezone,
 * the timer's time, loops and status, and an instruct JSON string built from the group id and the
 * bean's dps value. Results arrive asynchronously through the caller's ResultListener, parsed as a
 * list of AlarmTimerBean, an Integer or a Boolean.
 */
package com.tuya.sdk.panel.alarm.business;

import android.text.TextUtils;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.util.ArrayList;

public class GroupAlarmBusiness extends Business {
    private static final String TUYA_GW_ALARM_TIMER_GET_LIST = "s.m.linkage.timer.get.v2";
    private static final String TUYA_GW_ALARM_TIMER_ADD = "s.m.linkage.timer.add.v2";

    private static final String TUYA_GW_ALARM_TIMER_UPDATE = "s.m.linkage.timer.update.v2";

    /**
     * The list comes back parsed element by element into AlarmTimerBean, with no client-side
     * filtering.
     */
    public void getGroupAlarmTimerList(long groupId, ResultListener<ArrayList<AlarmTimerBean>> listResultListener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_GET_LIST, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        apiParams.putPostData("type", "device_group");
        asyncArrayList(apiParams, AlarmTimerBean.class, listResultListener);
    }

    public void addAlarmTimer(long groupId, AlarmTimerBean alarmTimerBean, ResultListener<Integer> listener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_ADD, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        apiParams.putPostData("type", "device_group");
        // The timezone comes from the logged-in account; an empty id falls back to the phone's own
        // timezone from getTimeZone, otherwise the id is converted by getTimezoneGCMById.
        String timezoneId=TuyaHomeSdk.getUserInstance().getUser().getTimezoneId();
        if(TextUtils.isEmpty(timezoneId)){
            apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        }else {
            apiParams.putPostData("timeZone", TyCommonUtil.getTimezoneGCMById(timezoneId));
        }
        apiParams.putPostData("time", alarmTimerBean.getTime());
        apiParams.putPostData("loops", alarmTimerBean.getLoops());
        apiParams.putPostData("status", alarmTimerBean.getStatus());
        // getValue is inserted unquoted, so it must already be JSON object text; for group 42 and
        // value {"1":true} this yields {"groupId": 42,"dps":{"1":true}}.
        apiParams.putPostData("instruct", "{\"groupId\": " + groupId + ",\"dps\":" + alarmTimerBean.getValue() + "}");
        asyncRequest(apiParams, Integer.class, listener);
    }

    public void updateAlarmTimer(long groupId, AlarmTimerBean alarmTimerBean, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(TUYA_GW_ALARM_TIMER_UPDATE, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("bizId", groupId);
        apiParams.putPostData("type", "device_group");
        // The id picks the existing timer to overwrite; the other fields are sent as the new full
        // state.
        apiParams.putPostData("id", alarmTimerBean.getId());
        // Like add, update uses the account's timezone id when set, else the phone's timezone.
        String timezoneId=TuyaHomeSdk.getUserInstance().getUser().getTimezoneId();
        if(TextUtils.isEmpty(timezoneId)){
            apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        }else {
            apiParams.putPostData("timeZone", TyCommonUtil.getTimezoneGCMById(timezoneId));
        }
        apiParams.putPostData("time", alarmTimerBean.getTime());
        apiParams.putPostData("loops", alarmTimerBean.getLoops());
        apiParams.putPostData("status", alarmTimerBean.getStatus());
        apiParams.putPostData("instruct", "{\"groupId\": " + groupId + ",\"dps\":" + alarmTimerBean.getValue() + "}");
        asyncRequest(apiParams, Boolean.class, listener);
    }
}
