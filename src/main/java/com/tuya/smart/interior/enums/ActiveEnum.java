package com.tuya.smart.interior.enums;

/**
 * Activation state of a LAN device, as HgwBean.getActive() reports it.
 */
public enum ActiveEnum {
    /**
     * 1 is the value HgwBean.getActive() gives for an activated device.
     */
    ACTIVED(1);

    private final int type;

    ActiveEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
