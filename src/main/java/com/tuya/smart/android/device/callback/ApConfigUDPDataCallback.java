package com.tuya.smart.android.device.callback;

import com.tuya.smart.android.device.TuyaNetworkInterface;

//当前热点配网
public interface ApConfigUDPDataCallback {
    /**
     * ap配网中设备信息上报回调
     */
    void OnApConfigDeviceInfoReportCallback(TuyaNetworkInterface.ProtocolVersion ver, final String jsonStr);
    /**
     * 当前热点配网的结果
     */
    void OnApConfigResultCallback(TuyaNetworkInterface.ProtocolVersion ver, int verMin, final String jsonStr);
}
