/*
 * Abstract area light controller that turns dp strings into light state and back. Subclasses
 * supply getDps, the current dp snapshot, and control, which sends one dp string. Getters parse
 * getDps through StandardDpsHelper and fall back to false, 0, "" or translate("") when the
 * snapshot is empty. Request methods build a dp string and pass it to control. Brightness and
 * color temperature are converted between a percentage and the raw range of their schema from
 * DpsSchemaHelper using PercentConverter.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.smart.android.device.bean.ValueSchemaBean;
import com.tuya.smart.lighting.sdk.api.ILightingStandardAreaDpsManager;
import com.tuya.smart.lighting.sdk.area.StandardDpsHelper;
import com.tuya.smart.lighting.sdk.enums.AreaDpMode;
import com.tuya.smart.lighting.sdk.enums.LightDefaultSceneType;
import com.tuya.smart.sdk.api.IResultCallback;

public abstract class StandardAreaDpsManager implements ILightingStandardAreaDpsManager {
    public static final String TAG = "LightingStandardAreaDpsManager";

    @Override
    public boolean getSwitchStatus() {
        String dps = getDps();
        // A null or empty snapshot reads as off without parsing.
        if (TextUtils.isEmpty(dps)){
            return false;
        }
        return StandardDpsHelper.getAreaSwitchStatus(dps);
    }

    /**
     * Each request method calls this once with a single dp string; transport and callback delivery
     * are up to the subclass.
     */
    public abstract void control(String dps, IResultCallback cb);

    /**
     * May return null or empty; every getter checks for that before parsing.
     */
    public abstract String getDps();

    @Override
    public void requestSwitchStatus(boolean open, IResultCallback cb) {
        String dps = StandardDpsHelper.getAreaSwitchDps(open);
        control(dps, cb);
    }

    @Override
    public void requestMode(AreaDpMode mode, IResultCallback cb) {
        String dps = StandardDpsHelper.getModeDps(mode);
        control(dps, cb);
    }

    /**
     * Holds nothing to release; subclasses that own resources override this.
     */
    @Override
    public void onDestroy() {

    }

    /**
     * Brightness of the area as a percentage within the bright schema's range
     *
     * @return
     */
    @Override
    public int getBrightPercent() {
        String dps = getDps();
        if (TextUtils.isEmpty(dps)) {
            return 0;
        }
        int brightValue = StandardDpsHelper.getAreaBrightValue(dps);
        ValueSchemaBean brightSchema = DpsSchemaHelper.getBrightSchema();
        // Calculate brightness percentage based on brightnessMax and brightnessMin
        int percent = PercentConverter.toPercent(brightValue, brightSchema.getMin(), brightSchema.getMax());
        return percent;
    }

    /**
     * Requests a brightness given as a percentage within the bright schema's range
     *
     * @param percent
     * @param cb
     */
    @Override
    public void requestBrightPercent(int percent, IResultCallback cb) {
        ValueSchemaBean brightSchema = DpsSchemaHelper.getBrightSchema();
        // The percent goes to PercentConverter unchanged; any range handling happens there, and
        // the resulting raw value is what the dp carries.
        int brightValue = PercentConverter.fromPercent(percent, brightSchema.getMin(), brightSchema.getMax());
        String dps = StandardDpsHelper.getAreaBrightDps(brightValue);
        control(dps, cb);
    }

    /**
     * Color temperature of the area as a percentage within the temperature schema's range
     *
     * @return
     */
    @Override
    public int getTemperaturePercent() {
        String dps = getDps();
        if (TextUtils.isEmpty(dps)) {
            return 0;
        }
        int temperatureValue = StandardDpsHelper.getAreaTempValue(dps);
        ValueSchemaBean temperatureSchema = DpsSchemaHelper.getTemperatureSchema();
        // Same scaling as brightness, but against the temperature schema's range.
        int percent = PercentConverter.toPercent(temperatureValue, temperatureSchema.getMin(), temperatureSchema.getMax());
        return percent;
    }

    @Override
    public void requestTemperaturePercent(int percent, IResultCallback cb) {
        ValueSchemaBean temperatureSchema = DpsSchemaHelper.getTemperatureSchema();
        int temperatureValue = PercentConverter.fromPercent(percent, temperatureSchema.getMin(), temperatureSchema.getMax());
        String dps = StandardDpsHelper.getAreaTempratureDps(temperatureValue);
        control(dps, cb);
    }

    @Override
    public String getColorData() {
        String dps = getDps();
        if (TextUtils.isEmpty(dps)) {
            // An empty snapshot yields an empty string, not null.
            return "";
        }
        return StandardDpsHelper.getAreaColorValue(dps);
    }

    @Override
    public void requestSetColorData(String colorData, IResultCallback cb) {
        String dps = StandardDpsHelper.getAreaColorDps(colorData);
        control(dps, cb);
    }

    @Override
    public LightDefaultSceneType getSceneStatus() {
        String dps = getDps();
        // When the snapshot is empty, "" is passed to translate, so the result is whatever scene
        // translate maps an empty value to.
        String value = "";
        if (!TextUtils.isEmpty(dps)) {
            value = StandardDpsHelper.getSceneValue(dps);
        }
        return LightDefaultSceneType.translate(value);
    }

    @Override
    public void requestSceneStatus(LightDefaultSceneType type, IResultCallback cb) {
        String dps = StandardDpsHelper.getSceneDps(type);
        control(dps, cb);
    }

    @Override
    public AreaDpMode getCurrentMode() {
        String dps = getDps();
        // As with scenes, an empty snapshot reaches AreaDpMode.translate as "".
        String value = "";
        if (!TextUtils.isEmpty(dps)) {
            value = StandardDpsHelper.getAreaModeValue(dps);
        }
        return AreaDpMode.translate(value);
    }

}
