package com.tuya.sdk.bluemesh.local.proxy;

/**
 * Delivers the mesh provisioning token from caller-supplied code, or an error.
 */
public interface CustomCodeForFetchMeshTokenCallback {

    /**
     * 提供获取Mesh配网token 完成的回调通知
     * @param meshToken mesh的配网token
     */
    void notifyCompleteToken(String meshToken);

    /**
     * 提供获取Mesh配网token 发生错误的回调通知
     * @param code      错误码
     * @param msg       错误原因
     */
    void onError(String code, String msg);

}
