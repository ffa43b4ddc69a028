/*
 * A single-method plugin contract that returns an ITuyaGeoFenceOperate instance.
 */
package com.tuya.smart.interior.api;

import com.tuya.smart.sdk.api.ITuyaGeoFenceOperate;

public interface ITuyaGeoFenceOperatePlugin {

    ITuyaGeoFenceOperate getGeoFenceOperateInstance();
}
