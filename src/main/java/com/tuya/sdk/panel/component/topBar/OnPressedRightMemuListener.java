package com.tuya.sdk.panel.component.topBar;

public interface OnPressedRightMemuListener {
    /**
     * Receives the id that the manager passes along, which is a device id in both managers.
     */
    void onPressedRightMenu(String devID);
}
