/*
 * Declares a parser contract that builds lists of proxy command actions for status queries, online
 * status and device commands, and turns a mesh message received for a device into a string.
 */
package com.tuya.sdk.sigmesh.parse;

import com.tuya.sdk.sigmesh.action.ProxyCommandAction;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.List;
import java.util.Map;

public interface ITuyaSigMeshParser {

    List<ProxyCommandAction> getQueryAllStatusAciton();

    List<Integer> getQueryAllStatusDps(Map<String, SchemaBean> schema);

    String receiveDataUpdate(String devid, MeshMessage meshMessage);

    List<ProxyCommandAction> createOnlineStatusAciton();

    List<ProxyCommandAction> getCommandAciton(String devid,Map<String, SchemaBean> schema, boolean isUnBind);
}
