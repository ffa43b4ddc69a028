package com.tuya.smart.android.device.enums;

public enum ModeEnum {
    RO("ro"), WR("wr"), RW("rw");

    private final String type;

    ModeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
