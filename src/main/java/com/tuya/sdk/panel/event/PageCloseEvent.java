/*
 * Callback contract receiving a PageCloseEventModel through its single onEvent method.
 */
package com.tuya.sdk.panel.event;

import com.tuya.sdk.panel.event.type.PageCloseEventModel;

public interface PageCloseEvent {
    void onEvent(PageCloseEventModel pageCloseEventModel);
}
