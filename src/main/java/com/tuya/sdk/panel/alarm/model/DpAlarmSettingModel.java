/*
 * Adds and edits device timers through the SDK timer manager under a fixed task name, with the
 * device id taken from the wrapper on each call. The bean's value string must be a JSON object of
 * dps, which is parsed before sending. Add posts 12 on success and 13 on failure; edit posts 14 on
 * success and 15 on failure, each failure carrying a Result with the error code and text.
 */
package com.tuya.sdk.panel.alarm.model;

import android.content.Context;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.timer.bean.DpTimerBean;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultStatusCallback;

import java.util.ArrayList;
import java.util.Map;

public class DpAlarmSettingModel extends BaseModel implements IAlarmSettingModel {

    /**
     * Task name fixed at construction; all timers added or edited here belong to it.
     */
    private String mTaskName;

    public DpAlarmSettingModel(Context ctx, SafeHandler handler,String taskName) {
        super(ctx, handler);
        this.mTaskName=taskName;
    }


    @Override
    public void addTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBean();
        // The value string is parsed into a raw Map; for example {"1":true} becomes a map of key
        // "1" to true.
        Map dpMap = JSON.parseObject(alarmTimerBean.getValue(), Map.class);
        // Only loops, dps and time are sent; the bean's status is not passed on add.
        TuyaHomeSdk.getTimerManagerInstance().addTimerWithTask(mTaskName, alarmTimerWrapperBean.getDevId(),
                alarmTimerBean.getLoops(), dpMap, alarmTimerBean.getTime(), new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = alarmTimerWrapperBean.getAlarmTimerBean();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String code, String error) {
                Result result = new Result();
                result.errorCode = code;
                result.error = error;
                Message msg = new Message();
                msg.what = 13;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void editTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {
        AlarmTimerBean alarmTimerBean = alarmTimerWrapperBean.getAlarmTimerBean();
        // The edit sends its instruction as a JSON array string holding one DpTimerBean with the
        // parsed dps and the bean's time.
        ArrayList<DpTimerBean> instruct = new ArrayList<>();
        DpTimerBean timerBean = new DpTimerBean();
        JSONObject object = JSONObject.parseObject(alarmTimerBean.getValue());
        timerBean.setDps(object);
        timerBean.setTime(alarmTimerBean.getTime());
        instruct.add(timerBean);
        TuyaHomeSdk.getTimerManagerInstance().updateTimerWithTask(mTaskName, alarmTimerWrapperBean.getDevId(),
                alarmTimerBean.getGroupId(), alarmTimerBean.getLoops(), JSON.toJSONString(instruct), new IResultStatusCallback() {
                    @Override
                    public void onSuccess() {
                        Message msg = new Message();
                        // Edit success uses 14, distinct from add's 12, unlike AlarmSettingModel,
                        // which posts 12 for both.
                        msg.what = 14;
                        msg.obj = alarmTimerWrapperBean.getAlarmTimerBean();
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(String code, String error) {
                        Result result = new Result();
                        result.errorCode = code;
                        result.error = error;
                        Message msg = new Message();
                        msg.what = 15;
                        msg.obj = result;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Nothing is held besides the task name, so there is nothing to release.
     */
    @Override
    public void onDestroy() {

    }
}
