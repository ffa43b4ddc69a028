/*
 * Generic success-or-failure callback; MtuAction and NotifyAction call at most one of the two per
 * action.
 */
package com.tuya.sdk.bluetooth;

public interface ResultCallback<T> {


    /**
     * 任务成功回调
     */
    void onSuccess(T data);

    /**
     * 失败回调
     */
    void onError(int code, String msg);
}
