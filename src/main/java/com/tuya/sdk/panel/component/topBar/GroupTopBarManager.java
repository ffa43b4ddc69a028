/*
 * Supplies the top bar for a group panel: the title is the name of the group found by the
 * configured group id, and a right menu press forwards that id, as a string, to the listener given
 * at construction.
 */
package com.tuya.sdk.panel.component.topBar;

import com.tuya.sdk.panel.common.config.PanelConfig;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.GroupBean;

public class GroupTopBarManager extends AbsTopBarManager {
    private OnPressedRightMemuListener mPressedListener;

    public GroupTopBarManager(PanelConfig mConfig, OnPressedRightMemuListener pressedListener) {
        super(mConfig);
        this.mPressedListener = pressedListener;
    }

    @Override
    public String getTitle() {
        // Titles come from the group bean looked up by group id.
        GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mConfig.getGroupID());
        // An unknown group id gives an empty title rather than null.
        if (groupBean == null) {
            return "";
        } else {
            return groupBean.getName();
        }
    }

    @Override
    public void gotoMoreActivity() {
        // With no listener the press is ignored.
        if (mPressedListener != null) {
            mPressedListener.onPressedRightMenu(String.valueOf(mConfig.getGroupID()));
        }
    }
}
