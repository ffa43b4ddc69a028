/*
 * Turns a polled device task result into a TransferResultSummary for the transfer listener held by
 * its TransferSaveListener, and passes errors through.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;

/**
 * 最终转发回调
 */
public class TransferResultCallback implements ITuyaResultCallback<DeviceTaskResultBean> {

    public final TransferSaveListener transferListener;


    public TransferResultCallback(TransferSaveListener listener) {
        transferListener=listener;
    }

    @Override
    public void onSuccess(DeviceTaskResultBean deviceTaskResultBean) {
        TransferResultSummary transferResultSummary=new TransferResultSummary();
        // Only the cloud update result is set on the summary before handleResult is called.
        transferResultSummary.setUpdateDevicesByCloudResult(deviceTaskResultBean);
        transferListener.listener.handleResult(transferResultSummary);
    }

    @Override
    public void onError(String errorId, String errorMsg) {
        // The message goes first and the error id second, the same order TransferSaveListener uses
        // for failed saves.
        transferListener.listener.onError(errorMsg,errorId);
    }
}
