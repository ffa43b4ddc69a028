/*
 * Group version of the alarm setting screen; it matches its parent except that it uses a
 * GroupAddAlarmPresenter with an empty task name.
 */
package com.tuya.sdk.panel.alarm.activity;

import com.tuya.sdk.panel.alarm.presenter.GroupAddAlarmPresenter;

public class GroupAddAlarmActivity extends AlarmSettingActivity {

    @Override
    protected void initPresenter() {
        mAddAlarmPresenter = new GroupAddAlarmPresenter(this, this, mAlarmTimerWrapperBean, "");
    }
}
