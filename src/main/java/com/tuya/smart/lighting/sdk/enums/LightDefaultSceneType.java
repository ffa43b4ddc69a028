package com.tuya.smart.lighting.sdk.enums;

/**
 * Default scenes of an area, sent as the value of its scene dp.
 */
public enum LightDefaultSceneType {
    NIGHT("night"),
    READ("read"),
    WORK("work"),
    LEISURE("leisure");

    private final String value;

    LightDefaultSceneType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Gives the scene whose dp value is given, or null for an unknown value.
     */
    public static LightDefaultSceneType translate(String value) {
        // equals is called on the constant's value, so both null and unknown strings give null.
        for (LightDefaultSceneType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
