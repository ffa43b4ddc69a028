/*
 * A listener told of an HgwBean together with whether it is now online.
 */
package com.tuya.smart.interior.device;

import com.tuya.smart.android.hardware.bean.HgwBean;

public interface ITuyaHardwareOnlineStatusListener {
    void onDeviceOnlineStatusUpdate(HgwBean hgwBean, boolean online);
}
