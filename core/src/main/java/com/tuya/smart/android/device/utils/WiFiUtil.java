package com.tuya.smart.android.device.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

/**
 * The Wi-Fi network the phone is on, and a switch back to a known one.
 */
public class WiFiUtil {

    /**
     * The current SSID without its quotes, or null when there is none.
     */
    public static String getCurrentSSID(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || TextUtils.isEmpty(info.getSSID())) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Joins the saved network named ssid again; false when the phone has none of that name.
     */
    public static boolean enableNetwork(Context context, String ssid) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null || TextUtils.isEmpty(ssid)) {
            return false;
        }
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (TextUtils.equals(config.SSID, "\"" + ssid + "\"") || TextUtils.equals(config.SSID, ssid)) {
                    return wifiManager.enableNetwork(config.networkId, true);
                }
            }
        }
        return false;
    }

    private static WifiManager getWifiManager(Context context) {
        return context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
