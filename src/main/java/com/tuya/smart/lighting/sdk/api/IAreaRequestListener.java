/*
 * A callback that delivers a list of AreaBean on success, or an error code and message on failure.
 */
package com.tuya.smart.lighting.sdk.api;

import com.tuya.smart.lighting.sdk.bean.AreaBean;

import java.util.List;

public interface IAreaRequestListener {
    void onSuccess(List<AreaBean> areaBeans);

    void onError(String errorCode, String errorMsg);
}
