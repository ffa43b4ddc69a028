/*
 * Callback contract receiving a Bundle-backed GeneralEventModel through its single onEvent method.
 */
package com.tuya.sdk.panel.event.type;

import com.tuya.sdk.panel.event.GeneralEventModel;

public interface IGeneralEvent {
    void onEvent(GeneralEventModel eventModel);
}
