/*
 * Declares three per-area callbacks keyed by area id, carrying a dps string, a power string or a
 * boolean switch state.
 */
package com.tuya.smart.lighting.sdk.api;

public interface IAreaStatusChangedListener {
    void onDpUpdate(long areaId, String dps);

    void onAreaPowerUpdate(long areaId, String power);

    void onAreaSwitchUpdate(long areaId, boolean isOn);
}
