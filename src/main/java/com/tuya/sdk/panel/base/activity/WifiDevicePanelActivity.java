/*
 * Panel for a single Wi-Fi device: it closes unless a non-empty "devId" extra is present, and it
 * builds launch options from the home id, the device id, the value 1 and the universal-panel flag.
 */
package com.tuya.sdk.panel.base.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tuya.sdk.panel.base.presenter.LaunchOptionsPresenter;

/**
 * 说明：Wi-Fi设备面板
 */

public class WifiDevicePanelActivity extends BasePanelActivity {


    @Override
    @Nullable
    protected Bundle getLaunchOptions() {
        // Stored in the inherited field so the base onDestroy can release it.
        mOptionsPresenter = new LaunchOptionsPresenter(
                this,
                mHomeId,
                mDeviceId,
                1,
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
        // A null or empty device id makes initParams show the error toast and finish.
        return TextUtils.isEmpty(mDeviceId);
    }
}
