/*
 * Adds and edits timers of one task through the home SDK's timer manager, and reports results to
 * the SafeHandler held by BaseModel with the IAlarmSettingModel codes. Both paths take the target
 * from the AlarmTimerWrapperBean: the group id as text when it is non-zero, otherwise the device
 * id. Adding sends the bean's value, parsed as a JSON map of dps, together with its loops and
 * time. Editing wraps the dps and time in a one-element DpTimerBean list serialized to JSON, and
 * identifies the timer by the bean's groupId field. Success messages carry the wrapper's
 * AlarmTimerBean; failure messages carry a Result with the error code and message.
 */
package com.tuya.sdk.panel.alarm.model;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.timer.bean.DpTimerBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.constant.TimerTypeEnum;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.Map;

public class NewDpAlarmSettingModel extends BaseModel implements IAlarmSettingModel {
    private static final String TAG = "NewDpAlarmSettingModel";

    /**
     * Task name given to every add and update call made by this model.
     */
    private String mTaskName;

    public NewDpAlarmSettingModel(Context ctx, SafeHandler handler, String taskName) {
        super(ctx, handler);
        mTaskName = taskName;
    }

    @Override
    public void addTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBean();
        // A wrapper without a timer bean returns at once, with no request and no handler message,
        // so the receiver gets neither success nor failure.
        if (alarmTimerBean == null) return;

        // The value must be JSON object text; for example {"1":true} becomes a one-entry map sent
        // as the timer's dps.
        Map dps = JSON.parseObject(alarmTimerBean.getValue(), Map.class);
        String mDevId;
        // For example, group id 42 targets "42", while group id 0 falls back to the wrapper's
        // device id.
        if (alarmTimerWrapperBean.getGroupId() != 0) {
            mDevId = String.valueOf(alarmTimerWrapperBean.getGroupId());
        } else {
            mDevId = alarmTimerWrapperBean.getDevId();
        }
        TuyaHomeSdk.getTimerManagerInstance().addTimerWithTask(mTaskName, mDevId, alarmTimerBean.getLoops(), dps, alarmTimerBean.getTime(), new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                Message msg = new Message();
                msg.what = MSG_ADD_TIMER_SUCCESS;
                // The success message carries the same bean that was sent; no id is written into
                // it here.
                msg.obj = alarmTimerWrapperBean.getAlarmTimerBean();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // Error details travel in a Result as msg.obj, matching the shape NewDpAlarmModle
                // uses for its failures.
                Result result = new Result();
                result.errorCode = errorCode;
                result.error = errorMsg;

                Message msg = new Message();
                msg.what = MSG_ADD_TIMER_FAIL;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void editTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {
        // No null check is made here, so the wrapper must hold a bean whose value is JSON object
        // text.
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBean();
        ArrayList<DpTimerBean> instruct = new ArrayList<>();
        // Editing sends the dps and time as a JSON array with a single element, built from this
        // DpTimerBean by JSON.toJSONString below.
        DpTimerBean bean = new DpTimerBean();
        bean.setDps(JSONObject.parseObject(alarmTimerBean.getValue()));
        bean.setTime(alarmTimerBean.getTime());
        instruct.add(bean);

        // The type is used only as a gate. If the group or device is not in cached data, the edit
        // returns without a request or a message.
        TimerTypeEnum mTimerTypeEnum = getTimerTypeEnum(alarmTimerWrapperBean);
        if (mTimerTypeEnum == null) return;

        String mDevId;
        if (alarmTimerWrapperBean.getGroupId() != 0) {
            mDevId = String.valueOf(alarmTimerWrapperBean.getGroupId());
        } else {
            mDevId = alarmTimerWrapperBean.getDevId();
        }
        // The bean's groupId field is passed as the timer id, the same field refreshData in
        // NewDpAlarmModle fills from each timer's id.
        TuyaHomeSdk.getTimerManagerInstance().updateTimerWithTask(mTaskName, mDevId, alarmTimerBean.getGroupId(),
                alarmTimerBean.getLoops(), JSON.toJSONString(instruct), new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                Message msg = new Message();
                msg.what = MSG_EDIT_TIMER_SUCCESS;
                msg.obj = alarmTimerWrapperBean.getAlarmTimerBean();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Result result = new Result();
                result.errorCode = errorCode;
                result.error = errorMsg;

                Message msg = new Message();
                msg.what = MSG_EDIT_TIMER_FAIL;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Applies the same rules as the NewDpAlarmModle constructor. A non-zero group id gives
     * MESH_GROUP when the group has a mesh id and DEVICE_GROUP otherwise. A zero group id gives
     * MESH for a BLE mesh device and DEVICE otherwise. When the cached lookup fails, it logs and
     * returns null.
     */
    private TimerTypeEnum getTimerTypeEnum(AlarmTimerWrapperBean alarmTimerWrapperBean) {
        TimerTypeEnum mTimerTypeEnum = null;
        long groupId = alarmTimerWrapperBean.getGroupId();
        String devId = alarmTimerWrapperBean.getDevId();
        if (groupId != 0) {
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(groupId);
            if (groupBean == null) {
                L.e(TAG, groupId + " is not exit");
                return mTimerTypeEnum;
            }
            if (!TextUtils.isEmpty(groupBean.getMeshId())) {
                mTimerTypeEnum = TimerTypeEnum.MESH_GROUP;
            } else {
                mTimerTypeEnum = TimerTypeEnum.DEVICE_GROUP;
            }
        } else {
            DeviceBean devBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
            if (devBean == null) {
                L.e(TAG, devId + " is not exit");
                return mTimerTypeEnum;
            }

            if (devBean.isBleMesh()) {
                mTimerTypeEnum = TimerTypeEnum.MESH;
            } else {
                mTimerTypeEnum = TimerTypeEnum.DEVICE;
            }
        }
        return mTimerTypeEnum;
    }

    @Override
    public void onDestroy() {

    }
}
