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
        // 2 marks a group panel, and the group id is passed as a string.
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
        // Only -1 counts as missing, so the default value of 0 passes this check.
        return mGroupId == -1;
    }
}
