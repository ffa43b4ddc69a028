/*
 * Returns the share service by delegating to ShareServiceImpl.getInstance, so callers get whatever
 * that class hands out.
 */
package com.tuya.sdk.personallib;

import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;

/**
 * Hands out the share service.
 */
public class ShareServiceFactory {

    public static ITuyaHomeDeviceShare getInstance() {
        return ShareServiceImpl.getInstance();
    }
}
