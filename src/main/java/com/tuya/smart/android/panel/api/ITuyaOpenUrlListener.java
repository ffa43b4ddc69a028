/*
 * Callback the host app implements to receive route URLs that panel scripts ask to open.
 */
package com.tuya.smart.android.panel.api;

public interface ITuyaOpenUrlListener {

    /**
     * @param url 路由url
     */
    void handleOpenURLString(String url);
}
