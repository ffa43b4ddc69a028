/*
 * Mutable holder for the inputs of PowerBusiness.queryEnergyRecords: area IDs, consumption type
 * and time.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.EnergyConsumptionType;

public class EnergyQuery {
    /**
     * Must be set before queryEnergyRecords, which iterates it without a null check. energyType
     * must likewise be non-null there.
     */
    public long[] areaIds;
    public EnergyConsumptionType energyType;
    public long time;

    public long[] getAreaIds() {
        return areaIds;
    }

    public void setAreaIds(long[] areaIds) {
        this.areaIds = areaIds;
    }

    public EnergyConsumptionType getEnergyType() {
        return energyType;
    }

    public void setEnergyType(EnergyConsumptionType energyType) {
        this.energyType = energyType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
