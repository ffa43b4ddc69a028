package com.tuya.sdk.panel.common.geocode;

import com.tuya.sdk.panel.common.bean.TuyaLatLonAddress;

import java.util.List;

/**
 * 逆地址解析结果监听。
 */
public  interface OnTuyaGeocodeSearchListener {

    /**
     * 逆地理编码查询成功回调。
     *
     * @param result 逆地理编码查询结果
     */
    void onTuyaRegeocodeSearched(List<TuyaLatLonAddress> result);

    /**
     * 逆地理编码查询出错回调。
     *
     * @param e 查询时抛出的异常
     */
    void onTuyaRegeocodeError(Exception e);

}
