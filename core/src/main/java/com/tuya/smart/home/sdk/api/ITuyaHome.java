package com.tuya.smart.home.sdk.api;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.sdk.api.IResultCallback;

public interface ITuyaHome {
    HomeBean getHomeBean();

    void updateHome(String name, String lon, String lat, String geoName, IResultCallback callback);

    void dismissHome(String homeId, IResultCallback callback);
}
