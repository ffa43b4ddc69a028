/*
 * Gives every parse hook a fixed empty result: sends return null, messages return empty strings,
 * and no points or status queries are listed.
 */
package com.tuya.sdk.bluemesh.mesh.parse;

import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class AdapterParse extends TuyaMeshParse {

    @Override
    public DpsParseBean sendParse(String data) {
        // Single and group sends both return null.
        return null;
    }

    @Override
    public DpsParseBean sendGroupParse(String data) {
        return null;
    }

    @Override
    public String sendByWifiParse(String data) {
        return "";
    }

    @Override
    public String dealNotifyMessage(String meshId, byte opCode, byte[] params, String macAddress) {
        return "";
    }

    @Override
    public String dealSwitchMessage(String meshId, DevLight light, DeviceBean deviceBean) {
        return "";
    }

    @Override
    public List<DpsParseBean> querySubDevStatus() {
        // A new empty list is returned on each call, so no status query is sent for this device
        // type.
        List<DpsParseBean> list = new ArrayList<>();
        return list;
    }

    @Override
    public String[] getDpsList() {
        return new String[]{};
    }
}
