/*
 * Alarm list screen for a device group. It keeps AlarmActivity's behaviour, adds reading the group
 * id, and builds a GroupAlarmPresenter from the inherited gateway id, device id and data-point
 * list.
 */
package com.tuya.sdk.panel.alarm.activity;

import android.os.Bundle;

import com.tuya.sdk.panel.alarm.presenter.GroupAlarmPresenter;

public class GroupAlarmActivity extends AlarmActivity {
    public static final String EXTRA_GROUP_ID = "extra_group_id";
    private long mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void getExtraData() {
        super.getExtraData();
        // Stores -1 when the intent has no group id.
        mGroupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1);
    }

    @Override
    protected void initPresenter() {
        mAlarmPresenter = new GroupAlarmPresenter(this, this, mGwId, mDevId, mGroupId, mAlarmDpBeanList);
    }
}
