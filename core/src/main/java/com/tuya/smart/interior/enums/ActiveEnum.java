package com.tuya.smart.interior.enums;

public enum ActiveEnum {
    UNACTIVE(0), ACTIVED(1);

    private final int type;

    ActiveEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
