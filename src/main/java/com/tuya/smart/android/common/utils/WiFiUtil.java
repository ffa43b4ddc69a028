package com.tuya.smart.android.common.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WiFiUtil {
    /**
     * The SSID of the Wi-Fi the phone is on, without quotes; null when there is none.
     */
    public static String getCurrentSSID(Context context) {
        // Delegates to the device package's WiFiUtil.
        return com.tuya.smart.android.device.utils.WiFiUtil.getCurrentSSID(context);
    }

    public static boolean isWifiOpen(WifiManager wifiManager) {
        // A null manager counts as Wi-Fi off rather than throwing.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
