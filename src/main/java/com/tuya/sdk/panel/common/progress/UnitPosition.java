/*
 * Places where a unit label can sit relative to the progress value text.
 */
package com.tuya.sdk.panel.common.progress;

public enum UnitPosition {
    TOP,
    BOTTOM,
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM;

    private UnitPosition() {
    }
}
