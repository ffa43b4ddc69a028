/*
 * Callbacks for data-point status notifications and command acknowledgements.
 */
package com.tuya.sdk.ble.core.response;

public interface OnBleNotifyListener {
    void onNotifyDpStatus(String deviceId);

    void onCmdAckSucc();
}
