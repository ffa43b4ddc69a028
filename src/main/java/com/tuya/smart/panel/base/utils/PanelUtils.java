package com.tuya.smart.panel.base.utils;

import android.content.Context;

import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * How a panel reaches its device: "all" (cloud and LAN), "local" (LAN only), "mqtt" (cloud only) or
 * "none"; the cloud counts only while the phone has a network.
 */
public class PanelUtils {
    public static String getNetworkType(Context context, String devId) {
        // A null id, or a device missing from the cache, gives "none".
        DeviceBean dev = devId == null ? null : TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        if (dev == null) {
            return "none";
        }
        // A device that is online in the cloud still counts as unreachable there while the phone
        // itself has no network.
        boolean cloud = dev.getIsOnline() && NetworkUtil.isNetworkAvailable(context);
        // The combined case must be tested before either single case, or "all" would never be
        // returned.
        if (cloud && dev.getIsLocalOnline()) {
            return "all";
        } else if (dev.getIsLocalOnline()) {
            return "local";
        } else if (cloud) {
            return "mqtt";
        }
        return "none";
    }

    /**
     * Groups are reached through the cloud.
     */
    public static String getGroupNetworkType(Context context) {
        return NetworkUtil.isNetworkAvailable(context) ? "mqtt" : "none";
    }
}
