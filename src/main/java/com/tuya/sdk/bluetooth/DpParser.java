package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Set;

/**
 * bluetooth data parser
 */
public interface DpParser {
    // 解析蓝牙数据
    DpsParseBean parseDps(String rawData);

    // 带判断标志位的解析蓝牙数据
    DpsParseBean parseDpsWithFlag(String rawData);

    // 解析WIFI dp
    Object parseWifiDps(String dpString);

    // 收到蓝牙数据，转化为dp数据
    String  convertRawToDp(String devId , byte cmd, byte[] rawData, String nodeId );

    // 构造场景信息
    DpsParseBean buildSceneBean(String scene);

    // 构造电源状态信息
    String buildPowerStateDps(String devId, BaseDpParser.DpsCallback callback , DeviceBean bean);

    // 返回dp的key
    String[] getSupportedDps();

    // 判断是否全部都包含指定的dp
    boolean containsAllDps(Set keySet);

    // 发送蓝牙数据
    void sendRawBytes(String devId, byte[] rawData);

    // 获取dps具体的集合
    List<DpsParseBean> getDpsBeans();
}
