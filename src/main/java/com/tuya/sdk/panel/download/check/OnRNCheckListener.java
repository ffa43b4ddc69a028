/*
 * Receives the local panel directory once it is ready to open.
 */
package com.tuya.sdk.panel.download.check;

public interface OnRNCheckListener {
    void gotoPanel(String uiPath);
}
