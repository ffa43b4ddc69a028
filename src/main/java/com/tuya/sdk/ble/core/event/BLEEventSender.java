/*
 * Builds a BLELinkEventModel carrying a device id and online flag, posts it on the SDK event bus,
 * then logs the model after the post.
 */
package com.tuya.sdk.ble.core.event;

import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.event.BLELinkEventModel;

public class BLEEventSender {

    public static void bleLinkSent(String devId, boolean isOnline) {
        BLELinkEventModel eventModel = new BLELinkEventModel();
        eventModel.setDevId(devId);
        eventModel.setOnline(isOnline);
        send(eventModel);
        L.d("BLEEventSender", "send a " + eventModel);
    }

    private static void send(Object eventModel) {
        TuyaSdk.getEventBus().post(eventModel);
    }

}
