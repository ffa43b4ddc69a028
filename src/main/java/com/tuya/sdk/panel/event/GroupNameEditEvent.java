/*
 * Callback contract receiving a GroupNameEditEventModel through its single onEvent method.
 */
package com.tuya.sdk.panel.event;

import com.tuya.sdk.panel.event.type.GroupNameEditEventModel;

public interface GroupNameEditEvent {
    void onEvent(GroupNameEditEventModel model);
}
