/*
 * Base for top-bar managers that keeps the panel config so subclasses can read ids from it.
 */
package com.tuya.sdk.panel.component.topBar;

import com.tuya.sdk.panel.common.config.PanelConfig;

public abstract class AbsTopBarManager implements ITopBarManager{
    protected PanelConfig mConfig;

    public AbsTopBarManager(PanelConfig mConfig) {
        this.mConfig = mConfig;
    }
}
