/*
 * An IAlarmModel backed by the SDK timer manager, keyed by a task name and device id, instead of
 * the cloud linkage API. It posts the same handler codes as AlarmModel (99/100, 97/98, 95/96) and
 * uses the same bundle key, so one presenter can drive either. Each Timer is converted into an
 * AlarmTimerBean whose groupId field stores the timer id; deleteTimer and modifyTimer read that
 * field back, so they need beans produced by refreshData.
 */
package com.tuya.sdk.panel.alarm.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.tuya.sdk.panel.alarm.utils.MessageUtil;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;

import java.util.ArrayList;
import java.util.List;

public class DpAlarmModel extends BaseModel implements IAlarmModel {

    /**
     * Task name and device id are fixed at construction and used by every timer-manager call.
     */
    private String mTaskName;
    private String mDevId;

    public DpAlarmModel(Context ctx, SafeHandler handler, String taskName, String devId) {
        super(ctx, handler);
        this.mTaskName = taskName;
        this.mDevId = devId;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void refreshData(String mGwId) {
        // The mGwId argument is ignored; the task and device fields select the timers.
        TuyaHomeSdk.getTimerManagerInstance().getTimerWithTask(mTaskName, mDevId, new IGetTimerWithTaskCallback() {
            @Override
            public void onSuccess(TimerTask timerTask) {
                ArrayList<AlarmTimerBean> bizResult = new ArrayList<>();
                List<Timer> timerList = timerTask.getTimerList();
                // A null or empty list still posts 99, with an empty result list.
                if (timerList != null && !timerList.isEmpty()) {
                    for (int i = 0; i < timerList.size(); i++) {
                        Timer t = timerList.get(i);
                        AlarmTimerBean bean = new AlarmTimerBean();
                        bean.setLoops(t.getLoops());
                        bean.setValue(t.getValue());
                        bean.setTime(t.getTime());
                        bean.setStatus(t.getStatus());
                        // The timer id is kept in groupId; delete and status change pass
                        // getGroupId back to the timer manager as that id.
                        bean.setGroupId(t.getTimerId());
                        bizResult.add(bean);
                    }
                }
                Message msg = new Message();
                msg.what = 99;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("key_refresh_data", bizResult);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String code, String error) {
                // Builds the Result directly rather than through MessageUtil, yet produces the
                // same code 100 failure message.
                Result result = new Result();
                result.errorCode = code;
                result.error = error;
                Message msg = new Message();
                msg.what = 100;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void deleteTimer(final AlarmTimerBean alarmTimerBean) {
        // getGroupId holds the timer id set during refreshData.
        TuyaHomeSdk.getTimerManagerInstance().removeTimerWithTask(mTaskName, mDevId, alarmTimerBean.getGroupId(), new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                Message msg = MessageUtil.getMessage(97, alarmTimerBean);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String code, String error) {
                // This MessageUtil overload takes the raw code and error strings rather than a
                // BusinessResponse.
                Message msg = MessageUtil.getCallFailMessage(98, code, error);
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void modifyTimer(final AlarmTimerBean alarmTimerBean, final int status) {
        // Only status 1 enables the timer; 0 or any other value such as 2 is sent as false.
        TuyaHomeSdk.getTimerManagerInstance().updateTimerStatusWithTask(mTaskName, mDevId, alarmTimerBean.getGroupId(),
                status == 1, new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                // The callback carries no result value, so every success applies the new status
                // locally, unlike AlarmModel's check of the returned flag.
                alarmTimerBean.setStatus(status);
                Message msg = MessageUtil.getMessage(95, alarmTimerBean);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String code, String error) {
                Message msg = MessageUtil.getCallFailMessage(96, code, error, alarmTimerBean);
                mHandler.sendMessage(msg);
            }
        });
    }
}
