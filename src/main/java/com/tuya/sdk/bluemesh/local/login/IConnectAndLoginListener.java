package com.tuya.sdk.bluemesh.local.login;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

/**
 * Tracks one device through connect and login; onStep can fire several times before onSuccess or
 * onFail.
 */
public interface IConnectAndLoginListener {
    /**
     * 其中阶段回调
     * @param searchDeviceBean      所选的目标设备
     * @param step                  当前处理的阶段
     */
    void onStep(SearchDeviceBean searchDeviceBean, String step);

    /**
     * 成功的回调
     * @param searchDeviceBean      所选的目标设备
     * @param isRetry               是否为重试模式
     */
    void onSuccess(SearchDeviceBean searchDeviceBean, boolean isRetry);

    /**
     * 发现的所提供的服务
     * @param gattServices          mesh服务
     */
    void onServerFound(List<BleGattService> gattServices);

    /**
     * 失败的回调
     * @param bean                  所选的目标设备
     * @param code                  错误码
     * @param errorMsg              错误原因
     */
    void onFail(SearchDeviceBean bean, String code, String errorMsg);
}
