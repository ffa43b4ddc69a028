package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 *  绑定mesh节点结果回调
 */
public interface MeshBindListener {
    /**
     * 绑定mesh节点成功回调
     */
    void onSuccess(SearchDeviceBean device);

    /**
     * 绑定mesh节点失败回调
     *
     * @param code  错误码
     * @param error 错误信息
     */
    void onFailure(SearchDeviceBean device, String code, String error);
}
