package com.tuya.sdk.bluemesh.local.activator;

import com.tuya.sdk.bluemesh.local.proxy.MeshActivatorProxy;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;

/**
 * @description mesh配网对外暴露的对象
 */
public interface ITuyaLocalActivator {

    /**
     * 开启配网
     */
    void startActivator(MeshActivatorProxy meshActivatorProxy);

    /**
     * 停止配网
     */
    void stopActivator();

    /**
     * 监听一些配网过程中的event
     *
     * @param listener
     */
    void registerSigMeshNotifyListener(SigMeshNotifyListener listener);

    /**
     * 解除监听
     */
    void unRegisterSigMeshNotifyListener();
}
