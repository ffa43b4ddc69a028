/*
 * Top-bar manager for a single device panel. The title comes from the device looked up by the
 * config's device id, and a right-menu press is forwarded with that id to the listener given at
 * construction.
 */
package com.tuya.sdk.panel.component.topBar;

import com.tuya.sdk.panel.common.config.PanelConfig;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DeviceTopBarManager extends AbsTopBarManager {
    private OnPressedRightMemuListener mPressedListener;

    public DeviceTopBarManager(PanelConfig mConfig, OnPressedRightMemuListener mPressedListener) {
        super(mConfig);
        this.mPressedListener = mPressedListener;
    }

    @Override
    public String getTitle() {
        // The device is looked up on each call, so a rename shows the next time the title is read.
        // An unknown id yields an empty title.
        DeviceBean dev = TuyaHomeSdk.getDataInstance().getDeviceBean(mConfig.getDeviceID());
        if (dev == null) {
            return "";
        } else {
            return dev.getName();
        }
    }

    @Override
    public void gotoMoreActivity() {
        // With a null listener, the menu press does nothing.
        if (mPressedListener != null) {
            mPressedListener.onPressedRightMenu(mConfig.getDeviceID());
        }
    }
}
