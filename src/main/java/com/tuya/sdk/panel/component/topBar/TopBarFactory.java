/*
 * Picks the top-bar manager for a panel from the config's panel type.
 */
package com.tuya.sdk.panel.component.topBar;

import com.tuya.sdk.panel.common.config.PanelConfig;

public class TopBarFactory {
    public static AbsTopBarManager getTopBar(PanelConfig config, OnPressedRightMemuListener listener) {
        // Type 1 gets GroupTopBarManager. Type 2 and any other value get DeviceTopBarManager, so
        // type 0 also yields a device manager.
        switch (config.getPanelType()) {
            case 1:
                return new GroupTopBarManager(config, listener);
            case 2:
                return new DeviceTopBarManager(config, listener);
            default:
                return new DeviceTopBarManager(config, listener);
        }
    }
}
