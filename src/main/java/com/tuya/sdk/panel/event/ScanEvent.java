/*
 * Callback contract receiving a ScanEventModel through its single onEvent method.
 */
package com.tuya.sdk.panel.event;

import com.tuya.sdk.panel.event.type.ScanEventModel;

public interface ScanEvent {
    void onEvent(ScanEventModel eventModel);
}
