/*
 * Callback that receives each new AnimationState; ProgressView uses it to detect when an animation
 * to 100 has ended.
 */
package com.tuya.sdk.panel.common.progress;

public interface AnimationStateChangedListener {
    void onAnimationStateChanged(AnimationState animationState);
}
