package com.tuya.smart.lighting.sdk.bean;

import com.tuya.smart.home.sdk.bean.AreaDeviceSummaryBean;

/**
 * Device counts of an area per category, as the area's device summary gives them.
 */
public class AreaDeviceSummary extends AreaDeviceSummaryBean {
}
