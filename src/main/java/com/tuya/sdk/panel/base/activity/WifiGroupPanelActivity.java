/*
 * Panel for a device group: it closes when the "extra_group_id" extra is missing, and it builds
 * launch options with the group id as text in the device id slot and the value 2 in place of 1.
 */
package com.tuya.sdk.panel.base.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tuya.sdk.panel.base.presenter.LaunchOptionsPresenter;

/**
 * 说明：群组面板
 */

public class WifiGroupPanelActivity extends BasePanelActivity {


    @Override
    @Nullable
    protected Bundle getLaunchOptions() {
        // The group id is converted to a string to fit that argument, so for example 42 becomes
        // "42".
        mOptionsPresenter = new LaunchOptionsPresenter(
                this, mHomeId,
                String.valueOf(mGroupId),
                2,
                isUniversalPanel);
        return mOptionsPresenter.getLaunchOptions();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void initParams() {
        super.initParams();
    }

    @Override
    protected boolean checkFinish() {
        // -1 is what initParams reads when the group id extra is missing.
        return mGroupId == -1;
    }
}
