/*
 * Four constants. ordinal() follows declaration order, DEVICE 0 through MESH_GROUP 3, so
 * reordering them changes any ordinal-based value.
 */
package com.tuya.smart.home.sdk.constant;

public enum TimerTypeEnum {
    DEVICE,
    DEVICE_GROUP,
    MESH,
    MESH_GROUP
}
