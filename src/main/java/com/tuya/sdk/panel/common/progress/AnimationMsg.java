/*
 * Lists the message kinds for spinning, setting values, animating values and ticking a progress
 * view.
 */
package com.tuya.sdk.panel.common.progress;

enum AnimationMsg {
    START_SPINNING,
    STOP_SPINNING,
    SET_VALUE,
    SET_VALUE_ANIMATED,
    TICK;

    private AnimationMsg() {
    }
}
