package com.tuya.smart.home.sdk.bean;

public class AreaSetting {
    public long areaId;
    public int collectionStatus;
    public int currentBrightness;
    public int quickSwitchStatus;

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
