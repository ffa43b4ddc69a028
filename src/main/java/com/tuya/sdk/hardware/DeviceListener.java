/*
 * Receives device responses as HResponse objects, and HgwBean updates with an isActive flag.
 */
package com.tuya.sdk.hardware;

import com.tuya.sdk.hardware.bean.HResponse;
import com.tuya.smart.android.hardware.bean.HgwBean;

public interface DeviceListener {

    void onDevResponse(HResponse hResponse);

    void onDevUpdate(HgwBean hgwBean, boolean isActive);
}
