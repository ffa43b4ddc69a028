/*
 * Reads one device by devId as a DeviceBean, as a DeviceRespBean or as the map from getDpCodes,
 * and returns the whole list as DeviceBeans. checkGw tests an HgwBean, and gwToDeviceBean turns a
 * GwDevResp into a DeviceBean.
 */
package com.tuya.smart.interior.device;

import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Map;

/**
 * The devices of the home, kept in the device cache.
 */
public interface ITuyaDevListCacheManager {
    DeviceBean getDev(String devId);

    List<DeviceBean> getDevList();

    DeviceRespBean getDevRespBean(String devId);

    Map<String, Object> getDpCodes(String devId);

    boolean checkGw(HgwBean hgwBean);

    DeviceBean gwToDeviceBean(GwDevResp gwDevResp);
}
