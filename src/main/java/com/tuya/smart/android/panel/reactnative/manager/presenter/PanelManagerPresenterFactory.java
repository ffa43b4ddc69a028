/*
 * Picks the React Native panel presenter for a panel configuration: type 1 builds a group
 * presenter, and every other type builds a device presenter.
 */
package com.tuya.smart.android.panel.reactnative.manager.presenter;

import android.app.Activity;

import com.tuya.sdk.panel.base.presenter.RNDevicePanelPresenter;
import com.tuya.sdk.panel.base.presenter.RNGroupPanelPresenter;
import com.tuya.sdk.panel.base.presenter.RNPanelPresenter;
import com.tuya.sdk.panel.common.config.PanelConfig;

public class PanelManagerPresenterFactory {

    public static RNPanelPresenter getPanelPresenter(PanelConfig config, Activity context) {
        switch (config.getPanelType()) {
            case 1: // group panel
                // A group presenter also receives the device id, taken from the same
                // configuration.
                return new RNGroupPanelPresenter(context, config.getHomeId(), config.getGroupID(), config.getDeviceID());
            case 2: // device panel
                return new RNDevicePanelPresenter(context, config.getHomeId(), config.getDeviceID());
            // Unknown types such as 0 or 3 get the same device presenter as type 2, so the method
            // never returns null.
            default:
                return new RNDevicePanelPresenter(context, config.getHomeId(), config.getDeviceID());
        }
    }
}
