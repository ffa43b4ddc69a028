/*
 * Builds online-status and DP-update event models for a device id, each with from set to 1, and
 * posts them on the TuyaSdk event bus. postEvent is the shared sink and accepts any object.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.interior.event.DeviceDpsUpdateEventModel;
import com.tuya.smart.interior.event.DeviceOnlineStatusEventModel;

public class DeviceEventPublisher {

    public static void postOnlineStatus(String devId, boolean isOnline) {
        DeviceOnlineStatusEventModel model = new DeviceOnlineStatusEventModel();
        model.setFrom(1);
        model.setDevId(devId);
        model.setOnline(isOnline);
        postEvent(model);
    }

    public static void postDpsUpdate(String devId, String dps) {
        DeviceDpsUpdateEventModel event = new DeviceDpsUpdateEventModel();
        event.setFrom(1);
        event.setDevId(devId);
        // dps is forwarded as the given string, unparsed.
        event.setDps(dps);
        postEvent(event);
    }

    public static void postEvent(Object event) {
        TuyaSdk.getEventBus().post(event);
    }
}
