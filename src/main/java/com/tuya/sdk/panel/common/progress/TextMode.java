/*
 * Choices for what the progress circle's center text shows: text, percent or value.
 */
package com.tuya.sdk.panel.common.progress;

public enum TextMode {
    TEXT,
    PERCENT,
    VALUE;

    private TextMode() {
    }
}
