/*
 * Keeps the base add-timer flow and swaps only the model: initModel builds a
 * NewDpAlarmSettingModel from the activity, the shared handler and the task name.
 */
package com.tuya.sdk.panel.alarm.presenter;

import android.app.Activity;

import com.tuya.sdk.panel.alarm.model.NewDpAlarmSettingModel;
import com.tuya.sdk.panel.alarm.view.IAddAlarmView;
import com.tuya.smart.android.panel.bean.AlarmTimerWrapperBean;

/**
 * @see AddAlarmPresenter
 */

public class NewDpAddAlarmPresenter extends AddAlarmPresenter {


    public NewDpAddAlarmPresenter(Activity activity,
                                  IAddAlarmView view,
                                  AlarmTimerWrapperBean alarmTimerWrapperBean,
                                  String taskName) {
        super(activity, view, alarmTimerWrapperBean, taskName);
    }

    @Override
    protected void initModel() {
        // Does not call super.initModel, so only this model is created and stored in mModel.
        mModel = new NewDpAlarmSettingModel(mActivity, mHandler, mTaskName);
    }
}
