package com.tuya.smart.lighting.sdk.enums;

/**
 * How a project's areas are controlled: through the cloud, the local gateway or mesh, or both.
 */
public enum ControlModeEnum {
    LOCAL("local"),
    REMOTE("remote"),
    SMART("smart");

    /**
     * The field is public and also has a getter; both give the same string.
     */
    public final String type;

    ControlModeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
