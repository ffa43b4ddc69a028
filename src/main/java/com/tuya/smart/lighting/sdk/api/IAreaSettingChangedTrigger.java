/*
 * Declares three per-area setting callbacks, each taking the area id and one int value;
 * OnAreaSettingChangeObserver declares the same three signatures.
 */
package com.tuya.smart.lighting.sdk.api;

public interface IAreaSettingChangedTrigger {
    void onAreaCollectionStatusChanged(long areaId, int status);
    void onAreaCurrentBrightnessChanged(long areaId, int brightness);
    void onAreaQuickSwitchStatusChanged(long areaId, int status);
}
