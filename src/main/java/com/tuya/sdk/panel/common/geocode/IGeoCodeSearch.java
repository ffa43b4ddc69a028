/*
 * Contract for turning coordinate points into addresses that are delivered through a listener;
 * AndroidGeoCodeSearch implements it with Geocoder.
 */
package com.tuya.sdk.panel.common.geocode;

import android.app.Activity;

import com.tuya.sdk.panel.common.bean.TuyaLatLonPoint;

import java.util.List;

/**
 * 抽象逆地理编码，不同客户使用不同的解析方式
 */
public interface IGeoCodeSearch {
    void getLocationAddress(Activity activity, List<TuyaLatLonPoint> list, OnTuyaGeocodeSearchListener listener);
}
