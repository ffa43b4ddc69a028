package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.smart.android.device.bean.SchemaBean;

import java.util.List;
import java.util.Map;

/**
 * Every method works on a map from function-point code to SchemaBean, or on a single code, and
 * returns commands, dp ids or display text.
 */
public interface SchemaParser {
    /**
     * 获取默认的一组DP指令
     */
    List<ProxyCommandAction> getDefaultDpItems();

    /**
     * 获取通用的一组DP指令
     */
    List<ProxyCommandAction> getCommonDpItems();

    /**
     * 解析Schema的dp功能点，获取一组DP指令
     *
     * @param schemaMap Schema Map
     * @return DP指令列表
     */
    List<ProxyCommandAction> parseDpItems(String schemaJson, Map<String, SchemaBean> schemaMap, boolean canTest);

    /**
     * 获取对应的dpId
     *
     * @param schemaMap Schema Map
     * @return 对应的dpId
     */
    List<Integer> getDpIds(Map<String, SchemaBean> schemaMap);

    /**
     * 获取对应的value值
     *
     * @param code 设备功能点code值
     * @param sigMeshDeviceInfo 设备信息
     * @return value的文描
     */
    String getValueText(String code, MeshMessage sigMeshDeviceInfo);
}
