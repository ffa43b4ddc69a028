package com.tuya.sdk.panel.common.bean;

/**
 * 
 * 定义地理经纬度信息类
 *
 */
public class TuyaLatLonPoint {
    /**
     * 纬度
     */
	public double latitude;

    /**
     * 经度
     */
	public double longitude;
}
