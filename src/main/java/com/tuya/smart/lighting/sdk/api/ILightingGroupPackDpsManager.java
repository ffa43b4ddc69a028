/*
 * Adds nothing to ILightingStandardAreaDpsManager, so group packs use the same switch, brightness,
 * temperature, colour, scene and mode calls as areas.
 */
package com.tuya.smart.lighting.sdk.api;

public interface ILightingGroupPackDpsManager extends ILightingStandardAreaDpsManager {

}
