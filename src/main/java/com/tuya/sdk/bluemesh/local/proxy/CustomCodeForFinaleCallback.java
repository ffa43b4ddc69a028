package com.tuya.sdk.bluemesh.local.proxy;

/**
 * Signals that the caller's final step has finished, or failed with a code.
 */
public interface CustomCodeForFinaleCallback {
    /**
     * 完成的回调
     */
    void onComplete();
    /**
     * 发生错误的回调
     *
     * @param code 错误code
     * @param msg  错误描述
     */
    void onError(String code, String msg);

}
