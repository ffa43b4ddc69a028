package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.AreaBean;

import java.util.ArrayList;

public interface IAreaRequestListener {
    void onSuccess(ArrayList<AreaBean> areaBeans);

    void onError(String errorCode, String errorMsg);
}
