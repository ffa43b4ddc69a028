/*
 * Carries one area's three int settings with getters and setters. A new instance marks all three
 * as -1, so only the fields a caller sets carry a real value.
 */
package com.tuya.smart.home.sdk.bean;

/**
 * An area's settings; -1 is a setting left as it is (AreaApi.saveAreaSetting sends none).
 */
public class AreaSetting {
    /**
     * Defaults to 0 until setAreaId is called.
     */
    public long areaId;
    public int collectionStatus = -1;
    /**
     * The setter takes any int, -1 included, so a caller can put a field back to the leave-as-is
     * mark.
     */
    public int currentBrightness = -1;
    public int quickSwitchStatus = -1;

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public int getCollectionStatus() {
        return collectionStatus;
    }

    public void setCollectionStatus(int collectionStatus) {
        this.collectionStatus = collectionStatus;
    }

    public int getCurrentBrightness() {
        return currentBrightness;
    }

    public void setCurrentBrightness(int currentBrightness) {
        this.currentBrightness = currentBrightness;
    }

    public int getQuickSwitchStatus() {
        return quickSwitchStatus;
    }

    public void setQuickSwitchStatus(int quickSwitchStatus) {
        this.quickSwitchStatus = quickSwitchStatus;
    }
}
