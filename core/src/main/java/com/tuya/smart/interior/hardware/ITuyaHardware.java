/*
 * Holds HgwBean entries that addHgw adds and that getDevId looks up and deleteDev drops by devId.
 * It also registers and unregisters the listeners that receive pairing JSON.
 */
package com.tuya.smart.interior.hardware;

import com.tuya.smart.android.hardware.bean.HgwBean;

/**
 * The LAN devices found by their broadcasts.
 */
public interface ITuyaHardware {
    HgwBean getDevId(String devId);

    void addHgw(HgwBean hgwBean);

    void deleteDev(String devId);

    void registerDevConfigListener(IDeviceHardwareConfigListener listener);

    void unRegisterDevConfigListener(IDeviceHardwareConfigListener listener);
}
