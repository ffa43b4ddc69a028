/*
 * Gives each communication channel a fixed int code, from MQTT 0 through HTTP 5, returned by
 * getType.
 */
package com.tuya.smart.interior.device.bean;

public enum CommunicationEnum {
    MQTT(0), LAN(1), BLE(2), TUYA_MESH(3), SIGMESH(4), HTTP(5);

    private final int type;

    CommunicationEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
