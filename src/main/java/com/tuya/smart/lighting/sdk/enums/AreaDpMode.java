package com.tuya.smart.lighting.sdk.enums;

/**
 * Work modes of an area, as the work_mode dp's range names them.
 */
public enum AreaDpMode {
    WHITE("white"),
    COLOUR("colour"),
    SCENE("scene"),
    MUSIC("music");

    private final String value;

    AreaDpMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Gives the mode whose dp value is given, or null for an unknown value.
     */
    public static AreaDpMode translate(String value) {
        // equals is called on the constant's value, so a null value matches nothing and gives
        // null.
        for (AreaDpMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
