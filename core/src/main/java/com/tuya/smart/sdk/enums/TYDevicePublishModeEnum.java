/*
 * Chooses the route for a dp command: local, internet or automatic.
 */
package com.tuya.smart.sdk.enums;

public enum TYDevicePublishModeEnum {
    TYDevicePublishModeLocal,
    TYDevicePublishModeInternet,
    TYDevicePublishModeAuto
}
