/*
 * Maps a protocol version code to its controller: 101, 301 or 303, and 500 get dedicated
 * controllers, any other code BleDeviceController2.
 */
package com.tuya.sdk.bluetooth;

public class DpHandlerFactory {
    public static BleDevice createHandler(int versionCode) {
        switch (versionCode) {
            case 101:
                return new BleWifiConfigController();
            case 301:
            case 303:
                return new WifiV2Controller();
            case 500:
                return new BeaconConfigController();
        }
        return new BleDeviceController2();
    }
}
