package com.tuya.sdk.panel.component.topBar;

public interface OnPressedRightMemuListener {
    /**
     * Receives the id that the manager passes along, the device id of a device panel or the group id of a group panel.
     */
    void onPressedRightMenu(String devID);
}
