package com.tuya.sdk.bluemesh.local.proxy;

/**
 * Delivers a node id as an int from caller-supplied code, or an error code with a message.
 */
public interface CustomCodeForFetchNodeIdCallback {
    /**
     * 获取nodeId完成的回调
     *
     * @param nodeId 获取到的nodeId
     */
    void notifyCompleteNodeId(int nodeId);

    /**
     * 获取nodeId发生错误的回调
     *
     * @param code 错误code
     * @param msg  错误描述
     */
    void onError(String code, String msg);

}
