/*
 * Alarm setting screen variant that only swaps in a NewDpAddAlarmPresenter.
 */
package com.tuya.sdk.panel.alarm.activity;

import android.os.Bundle;

import com.tuya.sdk.panel.alarm.presenter.NewDpAddAlarmPresenter;

public class NewDpAlarmSettingActivity extends AlarmSettingActivity {

    private static final String TAG = "NewDpAlarmSettingActivity";
    /**
     * Kept as a separate field because the parent's task-name field is private.
     */
    private String mTaskName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initPresenter() {
        // The task name is read from the intent again here so it can be passed to the presenter.
        mTaskName = getIntent().getStringExtra(EXTRA_TASK_NAME);
        mAddAlarmPresenter = new NewDpAddAlarmPresenter(this, this, mAlarmTimerWrapperBean, mTaskName);
    }
}
