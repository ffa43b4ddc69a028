/*
 * Loads, deletes and switches on or off the timers of one task for a single device or a group,
 * using the home SDK's timer manager. The constructor fixes the target id. A non-zero groupId
 * replaces devId with the group id as text; otherwise devId is kept. Each operation answers
 * asynchronously by sending a Message to the SafeHandler held by BaseModel, using the IAlarmModel
 * codes. refreshData stores each timer's id in the bean's groupId field. deleteTimer and
 * modifyTimer read that field back as the timer id, so the beans passed to them should come from
 * refreshData.
 */
package com.tuya.sdk.panel.alarm.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.panel.alarm.utils.MessageUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.constant.TimerTypeEnum;
import com.tuya.smart.sdk.api.IGetTimerWithTaskCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.Timer;
import com.tuya.smart.sdk.bean.TimerTask;

import java.util.ArrayList;
import java.util.List;

public class NewDpAlarmModle extends BaseModel implements IAlarmModel {

    private static final String TAG = "NewDpAlarmModle";

    /**
     * Task name passed unchanged to every timer manager call, so all operations act on the same
     * task.
     */
    private String mTaskName;
    /**
     * 可以是devId或者GwId
     */
    private String mDevId;
    private long mGroupId;
    /**
     * Chosen in the constructor from cached group or device data; it stays null when that lookup
     * finds nothing.
     */
    private TimerTypeEnum mTimerTypeEnum;

    public NewDpAlarmModle(Context ctx, SafeHandler handler, String taskName, String devId, long groupId) {
        super(ctx, handler);

        mTaskName = taskName;
        mDevId = devId;
        mGroupId = groupId;
        // A groupId of 0 means a single device. For example, groupId 42 picks MESH_GROUP or
        // DEVICE_GROUP and then sets mDevId to "42".
        if (groupId != 0) {
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(groupId);
            if (groupBean == null) {
                L.e(TAG, groupId + " is not exit");
                // On this early return mDevId keeps the devId passed in and mTimerTypeEnum stays
                // null, but later calls still run with that devId.
                return;
            }
            // A group with a non-empty mesh id is treated as a mesh group; any other group is a
            // device group.
            if (!TextUtils.isEmpty(groupBean.getMeshId())) {
                mTimerTypeEnum = TimerTypeEnum.MESH_GROUP;
            } else {
                mTimerTypeEnum = TimerTypeEnum.DEVICE_GROUP;
            }
            //群组的devId用的是groupId
            mDevId = String.valueOf(mGroupId);
        } else {
            DeviceBean devBean = TuyaHomeSdk.getDataInstance().getDeviceBean(mDevId);
            if (devBean == null) {
                L.e(TAG, mDevId + " is not exit");
                // As with the group case, a device missing from cached data leaves mTimerTypeEnum
                // null while mDevId stays as passed.
                return;
            }

            if (devBean.isBleMesh()) {
                mTimerTypeEnum = TimerTypeEnum.MESH;
            } else {
                mTimerTypeEnum = TimerTypeEnum.DEVICE;
            }
        }

    }


    @Override
    public void refreshData(String gwId) {
        TuyaHomeSdk.getTimerManagerInstance().getTimerWithTask(mTaskName, mDevId, new IGetTimerWithTaskCallback() {
            @Override
            public void onSuccess(TimerTask timerTask) {
                ArrayList<AlarmTimerBean> bizResult = new ArrayList<>();
                List<Timer> timerList = timerTask.getTimerList();
                // A null or empty timer list still sends MSG_REFRESH_DATA, carrying an empty list,
                // so the receiver can tell "no timers" apart from a failure.
                if (timerList != null && !timerList.isEmpty()) {
                    for (int i = 0; i < timerList.size(); i++) {
                        Timer timer = timerList.get(i);
                        AlarmTimerBean bean = new AlarmTimerBean();
                        bean.setLoops(timer.getLoops());
                        bean.setValue(timer.getValue());
                        bean.setTime(timer.getTime());
                        bean.setStatus(timer.getStatus());
                        // The timer id is carried in the groupId field; deleteTimer and
                        // modifyTimer pass getGroupId back as the timer id.
                        bean.setGroupId(timer.getTimerId());
                        bizResult.add(bean);
                    }

                }

                Message msg = new Message();
                msg.what = MSG_REFRESH_DATA;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(KEY_REFRESH_DATA, bizResult);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                // Failures are wrapped in a Result and passed as msg.obj rather than in a Bundle.
                Result result = new Result();
                result.errorCode = errorCode;
                result.error = errorMsg;

                Message msg = new Message();
                msg.what = MSG_REFRESH_DATA_FAIL;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });

    }

    @Override
    public void deleteTimer(final AlarmTimerBean alarmTimerBean) {
        // alarmTimerBean must not be null; its groupId field holds the timer id set by
        // refreshData.
        TuyaHomeSdk.getTimerManagerInstance().removeTimerWithTask(mTaskName, mDevId, alarmTimerBean.getGroupId(),
                new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                Message msg = MessageUtil.getMessage(MSG_DELETE_SUCCESS, alarmTimerBean);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Message msg = MessageUtil.getCallFailMessage(MSG_DELETE_FAIL, errorCode, errorMsg);
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void modifyTimer(final AlarmTimerBean alarmTimerBean, final int status) {
        // Only status 1 enables the timer. Any other value, for example 0, sends false.
        TuyaHomeSdk.getTimerManagerInstance().updateTimerStatusWithTask(mTaskName, mDevId, alarmTimerBean.getGroupId(), status == 1,
                new IResultStatusCallback() {
            @Override
            public void onSuccess() {
                // The bean's status changes only after the server confirms, so on failure it keeps
                // its old status, and the same bean is attached to the failure message.
                alarmTimerBean.setStatus(status);
                Message msg = MessageUtil.getMessage(MSG_MODIFY_TIMER_SUCCESS, alarmTimerBean);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Message msg = MessageUtil.getCallFailMessage(
                        MSG_MODIFY_TIMER_FAIL, errorCode, errorMsg, alarmTimerBean);
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onDestroy() {

    }
}
