/*
 * Collects device ids from a list of DeviceBean, keeping order and duplicates but skipping null
 * beans and null or empty ids. For example, [d1, null, "", d1] gives [d1, d1], and null input
 * gives an empty list.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public final class DeviceIdExtractor {

    public static List<String> extractDeviceIds(List<DeviceBean> list) {
        List<String> rs = new ArrayList<>();
        if (list == null || list.size() <= 0) {
            return rs;
        }
        for (DeviceBean deviceBean : list) {
            if (deviceBean == null || TextUtils.isEmpty(deviceBean.getDevId())) {
                continue;
            }
            rs.add(deviceBean.getDevId());
        }
        return rs;
    }
}
