/*
 * Logs the home and device ids, then sends a DeviceUpdateEventModel through the send method
 * inherited from BaseEventSender.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.base.event.BaseEventSender;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.event.DeviceUpdateEventModel;

public class ConfigEventSender extends BaseEventSender {
    public static final String TAG = "ConfigEventSender";

    public static void sendDeviceAdded(long homeId, String devId) {
        L.d(TAG, "deviceAdd homeId: " + homeId + " devId: " + devId);
        // The third constructor argument is always 0 here.
        send(new DeviceUpdateEventModel(homeId, devId, 0));
    }
}
