/*
 * Lists one device's timers under a named task through NewDpAlarmModle. The constructor sets the
 * task name, device id and group id first, then calls baseConstructor and refreshData, and
 * initModel passes all three to the model. Opening the editor forwards the timer wrapper, the
 * repeat mode read from the hosting activity's intent, the view's title color and the task name if
 * one is set.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tuya.sdk.panel.alarm.activity.NewDpAlarmSettingActivity;
import com.tuya.sdk.panel.alarm.model.NewDpAlarmModle;
import com.tuya.sdk.panel.alarm.view.IAlarmListView;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.panel.bean.AlarmDpBean;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;

import java.util.List;

public class NewDpAlarmPresenter extends AlarmPresenter {

    private static final String TAG = "GroupAlarmPresenter";
    private long mGroupId;
    private String mTaskName = "";
    private String mDevId = "";
    private int mRepeatMode = 0;


    public NewDpAlarmPresenter(Activity ctx,
                               IAlarmListView view,
                               String devId,
                               String taskName,
                               long groupId,
                               List<AlarmDpBean> dpBeanList) {
        mTaskName = taskName;
        mDevId = devId;
        mGroupId = groupId;
        // The device id fills both the gateway id and device id arguments.
        baseConstructor(ctx, view, devId, devId, dpBeanList);
        refreshData();
    }


    @Override
    protected void initModel() {
        mModel = new NewDpAlarmModle(mActivity, mHandler, mTaskName, mDevId, mGroupId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 添加定时
     */
    @Override
    public void gotoAddAlarmActivity(AlarmTimerBean timerBean) {
        // Read again on every call from the intent that started the list screen, defaulting to 0
        // when the extra is absent.
        mRepeatMode = mActivity.getIntent().getIntExtra("extra_repeat_mode", 0);
        Intent intent = new Intent(mActivity, NewDpAlarmSettingActivity.class);
        AlarmTimerWrapperBean timerWrapperBean = getAlarmTimerWrapperBean(timerBean);
        intent.putExtra("GWTIMER", timerWrapperBean);
        intent.putExtra("extra_repeat_mode", mRepeatMode);
        intent.putExtra("extra_title_background_color", mView.getTitleColorSegment());
        // A null or empty task name leaves the "extro_task_name" extra out entirely.
        if (!TextUtils.isEmpty(mTaskName))
            intent.putExtra("extro_task_name", mTaskName);
        mActivity.startActivity(intent);
    }

    @NonNull
    @Override
    protected AlarmTimerWrapperBean getAlarmTimerWrapperBean(AlarmTimerBean bean) {
        AlarmTimerWrapperBean timerWrapperBean = super.getAlarmTimerWrapperBean(bean);
        // Stamps the group id on every wrapper, as the group list presenter does.
        timerWrapperBean.setGroupId(mGroupId);

        return timerWrapperBean;
    }


}
