/*
 * Pairs synchronous getters with asynchronous requests for an area's switch, brightness percent,
 * temperature percent, colour data string, default scene and work mode. Each request reports
 * through an IResultCallback. onDestroy ends use of the instance.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.enums.AreaDpMode;
import com.tuya.smart.lighting.sdk.enums.LightDefaultSceneType;
import com.tuya.smart.sdk.api.IResultCallback;

public interface ILightingStandardAreaDpsManager {
    boolean getSwitchStatus();
    void requestSwitchStatus(boolean open, IResultCallback cb);
    void requestMode(AreaDpMode mode, IResultCallback cb);
    void onDestroy();
    int getBrightPercent();
    /**
     * Brightness and temperature are int percents; the interface states no range check.
     */
    void requestBrightPercent(int percent, IResultCallback cb);
    int getTemperaturePercent();
    void requestTemperaturePercent(int percent, IResultCallback cb);
    String getColorData();
    void requestSetColorData(String colorData, IResultCallback cb);
    LightDefaultSceneType getSceneStatus();
    void requestSceneStatus(LightDefaultSceneType type, IResultCallback cb);
    AreaDpMode getCurrentMode();
}
