package com.tuya.smart.home.sdk.bean;

/**
 * What a share count is asked for: a device or a group.
 */
public enum DeviceType {
    DEVICE,
    GROUP
}
