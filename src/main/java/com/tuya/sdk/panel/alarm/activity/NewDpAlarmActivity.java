/*
 * Alarm list screen variant. It keeps AlarmActivity's extras and supplies a NewDpAlarmPresenter
 * built from the device id, task name, an optional group id and the inherited data-point list.
 */
package com.tuya.sdk.panel.alarm.activity;

import android.os.Bundle;

import com.tuya.sdk.panel.alarm.presenter.NewDpAlarmPresenter;

public class NewDpAlarmActivity extends AlarmActivity {

    private static final String TAG = "NewDpAlarmActivity";
    public static String EXTRA_GROUP_ID = "extra_group_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void getExtraData() {
        super.getExtraData();
    }

    @Override
    protected void initPresenter() {
        // Read here rather than in getExtraData. It defaults to 0 when absent, unlike
        // GroupAlarmActivity's -1, although both use the same key.
        long groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
        mAlarmPresenter = new NewDpAlarmPresenter(this, this, mDevId, mTaskName, groupId, mAlarmDpBeanList);
    }
}
