package com.tuya.sdk.bluemesh.local.activator;

import com.tuya.sdk.bluemesh.local.proxy.MeshActivatorProxy;

/**
 * @description 快速配网
 */
public interface ITuyaFastActivator {

    /**
     * description 开始配网
     */
    void startActivator(MeshActivatorProxy meshActivatorProxy);

    /**
     * description 停止配网
     */
    void stopActivator();
}
