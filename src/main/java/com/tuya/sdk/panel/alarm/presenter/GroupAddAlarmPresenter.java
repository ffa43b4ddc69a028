/*
 * Saves a group timer through GroupAlarmModel in place of the inherited save path: addTimer
 * creates the alarm and editTimer updates it, both for the group id carried in the wrapper. Each
 * callback first hides the loading indicator. On success it passes the timer bean to
 * notifyAlarmList, and on error it toasts the server's message on mActivity. The base constructor
 * runs before mGroupAlarmModel is assigned.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;

import com.tuya.sdk.panel.alarm.model.GroupAlarmModel;
import com.tuya.sdk.panel.alarm.view.IAddAlarmView;
import com.tuya.sdk.panel.common.utils.ToastUtil;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;
import com.tuya.smart.android.panel.utils.ProgressUtil;
import com.tuya.smart.sdk.api.ICreateGroupAlarmCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;

/**
 * 新增定时
 */

public class GroupAddAlarmPresenter extends AddAlarmPresenter {
    private static final String TAG = "GroupAddAlarmPresenter";
    /**
     * Group model shared by addTimer and editTimer, created once per presenter in the constructor.
     */
    private GroupAlarmModel mGroupAlarmModel;

    public GroupAddAlarmPresenter(Activity activity,
                                  IAddAlarmView view,
                                  AlarmTimerWrapperBean alarmTimerWrapperBean,
                                  String taskName) {
        super(activity, view, alarmTimerWrapperBean, taskName);
        mGroupAlarmModel = new GroupAlarmModel();
    }

    @Override
    protected void addTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {

        // The wrapper's group id selects the group, and its AlarmTimerBean is what gets created
        // there.
        mGroupAlarmModel.addGroupAlarm(alarmTimerWrapperBean.getGroupId(), alarmTimerWrapperBean.getAlarmTimerBean(), new ICreateGroupAlarmCallback() {
            @Override
            public void onSuccess(int bizResult) {
                // Loading is hidden in both branches, so the indicator is cleared however the
                // request ends.
                ProgressUtil.hideLoading();
                // The list is notified with the locally held bean, not with anything the server
                // returns.
                notifyAlarmList(alarmTimerWrapperBean.getAlarmTimerBean());
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                ProgressUtil.hideLoading();
                ToastUtil.showToast(mActivity, errorMsg);
            }
        });
    }

    @Override
    protected void editTimer(final AlarmTimerWrapperBean alarmTimerWrapperBean) {

        // Same group id and bean as addTimer, but it updates an existing alarm and the callback
        // carries no result value.
        mGroupAlarmModel.updateGroupAlarm(alarmTimerWrapperBean.getGroupId(), alarmTimerWrapperBean.getAlarmTimerBean(), new IResultStatusCallback(){
            @Override
            public void onSuccess() {
                ProgressUtil.hideLoading();
                notifyAlarmList(alarmTimerWrapperBean.getAlarmTimerBean());
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                ProgressUtil.hideLoading();
                ToastUtil.showToast(mActivity, errorMsg);
            }
        });
    }
}
