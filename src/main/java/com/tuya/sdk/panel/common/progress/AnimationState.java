/*
 * States a progress circle's animation reports; ProgressView treats ANIMATING followed by IDLE as
 * a finished animation.
 */
package com.tuya.sdk.panel.common.progress;

public enum AnimationState {
    IDLE,
    SPINNING,
    END_SPINNING,
    END_SPINNING_START_ANIMATING,
    START_ANIMATING_AFTER_SPINNING,
    ANIMATING;

    private AnimationState() {
    }
}
