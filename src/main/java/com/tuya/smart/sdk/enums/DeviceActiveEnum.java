package com.tuya.smart.sdk.enums;

/**
 * Activation state of a device found on the LAN.
 */
public enum DeviceActiveEnum {
    ACTIVED(1);

    /**
     * The type is 1, not the ordinal 0.
     */
    private final int type;

    DeviceActiveEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
