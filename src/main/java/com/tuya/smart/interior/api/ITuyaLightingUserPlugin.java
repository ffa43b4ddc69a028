/*
 * A single-method plugin contract that returns an ILightingUser.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.lighting.sdk.api.ILightingUser;

public interface ITuyaLightingUserPlugin {
    ILightingUser getUserInstance();
}
