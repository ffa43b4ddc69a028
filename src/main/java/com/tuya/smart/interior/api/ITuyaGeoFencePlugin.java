/*
 * A single-method plugin contract that returns an ITuyaGeoFence instance.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.sdk.api.ITuyaGeoFence;

public interface ITuyaGeoFencePlugin {

    ITuyaGeoFence getGeoFenceInstance();
}
