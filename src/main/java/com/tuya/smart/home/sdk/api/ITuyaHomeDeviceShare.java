package com.tuya.smart.home.sdk.api;

import com.tuya.sdk.personallib.DeviceShareApi;

/**
 * Device and group sharing, as the personal center hands it out.
 */
public interface ITuyaHomeDeviceShare extends DeviceShareApi {
}
