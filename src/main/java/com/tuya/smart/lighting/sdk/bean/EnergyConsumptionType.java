/*
 * Lists the periods for energy statistics, each with a fixed integer code: day 1, month 2, year 3.
 */
package com.tuya.smart.lighting.sdk.bean;

/**
 * 照明能耗类型
 */
public enum EnergyConsumptionType {
    /**
     * 年统计
     */
    YEAR(3),
    /**
     * 月统计
     */
    MONTH(2),
    /**
     * 日统计
     */
    DAY(1);

    /**
     * These codes do not follow ordinal(), which runs the other way, with YEAR at 0 and DAY at 2.
     */
    public final int type;

    EnergyConsumptionType(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
