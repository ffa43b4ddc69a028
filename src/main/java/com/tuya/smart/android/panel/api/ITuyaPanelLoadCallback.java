package com.tuya.smart.android.panel.api;

/**
 * 面板加载回调
 */
public interface ITuyaPanelLoadCallback {

    /**
     * @param devId 设备id
     */
    void onStart(String devId);

    /**
     * 已加载进度回调。
     *
     * @param devId    设备id
     * @param progress 加载进度
     */
    void onProgress(String devId, int progress);

    /**
     * 加载成功回调。
     *
     * @param devId 设备id
     */
    void onSuccess(String devId);

    /**
     * 已加载失败回调。
     *
     * @param devId     设备id
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    void onError(String devId, int errorCode, String errorMsg);

}
