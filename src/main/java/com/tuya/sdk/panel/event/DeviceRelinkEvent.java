/*
 * Callback contract receiving a DevRelinkEventModel through its single onEvent method.
 */
package com.tuya.sdk.panel.event;

import com.tuya.sdk.panel.event.type.DevRelinkEventModel;

public interface DeviceRelinkEvent {
    void onEvent(DevRelinkEventModel eventModel);
}
