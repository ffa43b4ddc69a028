/*
 * Contract for turning dps strings into DpsParseBean commands for single devices and groups,
 * handling incoming online, notify and switch messages, and reporting which dps an implementation
 * supports.
 */
package com.tuya.sdk.bluemesh.mesh.parse;

import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Set;

public interface ITuyaMeshParse {
    DpsParseBean sendParse(String dps);

    DpsParseBean sendGroupParse(String dps);

    /**
     * Returns a plain Object rather than a DpsParseBean, so callers must know which concrete type
     * the implementation produces.
     */
    Object sendByWifiParse(String dps);

    void dealOnlineMessage(String dps, byte[] bytes);

    String dealNotifyMessage(String dps, byte type, byte[] data, String meshId);

    String dealSwitchMessage(String dps, TuyaMeshParse.DevLight devLight, DeviceBean deviceBean);

    List<DpsParseBean> querySubDevStatus();

    DpsParseBean getQueryCommand(String id);

    boolean isContainDp(Set dps);

    String [] getDpsList();

}
