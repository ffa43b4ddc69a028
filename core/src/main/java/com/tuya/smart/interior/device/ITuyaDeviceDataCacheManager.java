package com.tuya.smart.interior.device;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaDeviceDataCacheManager {
    DeviceBean getDev(String devId);
}
