/*
 * Turns device and group state changes into SDK event models and passes each to postEvent, the one
 * place where events reach the SDK event bus, so all three publisher methods share that dispatch
 * path.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.interior.event.DeviceDpsUpdateEventModel;
import com.tuya.smart.interior.event.DeviceOnlineStatusEventModel;
import com.tuya.smart.interior.event.GroupDpsUpdateEventModel;

/**
 * 发送SDK相关Event事件
 */
public class EventPublisher {

    /**
     * Sends events through the SDK event bus. Device events are marked with from = 1.
     */
    public static void postDeviceOnline(String devId, boolean isOnline) {
        DeviceOnlineStatusEventModel model = new DeviceOnlineStatusEventModel();
        model.setFrom(1);
        model.setDevId(devId);
        model.setOnline(isOnline);
        postEvent(model);
    }

    public static void postDpsUpdate(String devId, String dpStr) {
        DeviceDpsUpdateEventModel model = new DeviceDpsUpdateEventModel();
        model.setFrom(1);
        model.setDevId(devId);
        // The dp string is stored as given, without parsing, so callers must pass it already
        // serialized.
        model.setDps(dpStr);
        postEvent(model);
    }

    /**
     * Group events set no from value, unlike the device events.
     */
    public static void postGroupDpsUpdate(long groupId, String dpStr) {
        // The constructor takes the dp string first and the group id second.
        GroupDpsUpdateEventModel model = new GroupDpsUpdateEventModel(dpStr, groupId);
        postEvent(model);
    }

    public static void postEvent(Object event) {
        TuyaSdk.getEventBus().post(event);
    }
}
