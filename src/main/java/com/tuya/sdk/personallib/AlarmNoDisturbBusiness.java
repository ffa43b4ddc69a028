/*
 * Wraps the server API calls for alarm do-not-disturb: a global on/off switch, its status, the
 * devices it applies to, and adding, listing, removing and updating schedules. Each method builds
 * an ApiParams from one of the API-name constants with version "1.0" and puts its arguments in as
 * post fields. It then hands the request to an inherited Business helper, which parses the reply
 * and reports to the listener. The class holds no state of its own, so calls are independent and
 * may be made in any order.
 */
package com.tuya.sdk.personallib;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO;
import com.tuya.smart.sdk.bean.message.NodisturbDevicesBean;

import java.util.ArrayList;

public class AlarmNoDisturbBusiness extends Business {
    /**
     * Every method below sends exactly one of these API names, always at version "1.0".
     */
    public final static String SETTING_API = "tuya.m.device.alarm.nodisturb.setting";
    public final static String STATUS_API = "tuya.m.device.alarm.nodisturb.status";
    public final static String DEVICES_API = "tuya.m.device.alarm.nodisturb.devices";
    public final static String ADD_API = "tuya.m.device.alarm.nodisturb.add";
    public final static String LIST_API = "tuya.m.device.alarm.nodisturb.list";
    public final static String REMOVE_API = "tuya.m.device.alarm.nodisturb.remove";
    public final static String UPDATE_API = "tuya.m.device.alarm.nodisturb.update";

    public AlarmNoDisturbBusiness() {
    }

    /**
     * The flag travels as the post field "open". The listener receives a Boolean parsed by
     * asyncRequestBoolean.
     */
    public void setNoDisturbEnabled(boolean enabled, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(SETTING_API, "1.0");
        // Flags the call with setSessionRequire(true).
        apiParams.setSessionRequire(true);
        apiParams.putPostData("open", enabled);
        asyncRequestBoolean(apiParams, listener);
    }

    public void getNoDisturbStatus(ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(STATUS_API, "1.0");
        apiParams.setSessionRequire(true);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * asyncArrayList parses the reply into an ArrayList of NodisturbDevicesBean and hands it to
     * the listener.
     */
    public void getNoDisturbDevices(ResultListener<ArrayList<NodisturbDevicesBean>> listener) {
        ApiParams apiParams = new ApiParams(DEVICES_API, "1.0");
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, NodisturbDevicesBean.class, listener);
    }

    /**
     * The times, device ids and loop text pass through as strings, unchecked. The reply is parsed
     * as a Long via asyncRequest with Long.class.
     */
    public void addNoDisturbSchedule(String startDateTime, String endDateTime, String devIds, String jsonLoop, ResultListener<Long> listener) {
        ApiParams apiParams = new ApiParams(ADD_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("startTime", startDateTime);
        apiParams.putPostData("endTime", endDateTime);
        apiParams.putPostData("devIds", devIds);
        apiParams.putPostData("loops", jsonLoop);
        asyncRequest(apiParams, Long.class, listener);
    }

    public void getNoDisturbSchedules(ResultListener<ArrayList<DeviceAlarmNotDisturbVO>> listener) {
        ApiParams apiParams = new ApiParams(LIST_API, "1.0");
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, DeviceAlarmNotDisturbVO.class, listener);
    }

    /**
     * Identifies the schedule only by its long id, sent as the post field "id".
     */
    public void removeNoDisturbSchedule(long id, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(REMOVE_API, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("id", id);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * Sends the id plus the same four keys that addNoDisturbSchedule uses, so the whole schedule
     * is sent again rather than only the changed fields.
     */
    public void updateNoDisturbSchedule(long id, String startDateTime, String endDateTime, String devIds, String jsonLoop, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams(UPDATE_API, "1.0");
        apiParams.putPostData("id", id);
        apiParams.putPostData("startTime", startDateTime);
        apiParams.putPostData("endTime", endDateTime);
        apiParams.putPostData("devIds", devIds);
        apiParams.putPostData("loops", jsonLoop);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * Adds nothing to the inherited cleanup and only delegates to super.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
