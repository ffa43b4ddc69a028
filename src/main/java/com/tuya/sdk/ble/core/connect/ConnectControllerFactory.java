/*
 * Turns an integer device type code into a newly built connect controller on each call, choosing
 * among the single-mode P1, P1 plus and P2 controllers and two WiFi configuration controllers.
 */
package com.tuya.sdk.ble.core.connect;

import com.tuya.sdk.ble.core.manager.DeviceType;

public class ConnectControllerFactory {

    public static IConnectController getBleController(int deviceType) {
        if (deviceType == DeviceType.SINGLE_BLE_P1) {
            return new V1BleConnectController();
        } else if (deviceType == DeviceType.SINGLE_BLE_P1_PLUS) {
            return new V1PlusBleConnectController();
        } else if (deviceType == DeviceType.SINGLE_BLE_P2) {
            return new V2BleConnectController();
        } else if (deviceType == DeviceType.WIFI_BLE_P1) {
            return new V1WiFiBleConfigController();
        } else if (deviceType == DeviceType.WIFI_BLE_P3) {
            return new V2WiFiBleConfigController();
        } else {
            // Any code not matched above, including unknown ones, gets the same controller as
            // SINGLE_BLE_P2.
            return new V2BleConnectController();
        }
    }

}
