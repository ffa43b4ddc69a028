package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * 命令执行成功回调
 *
 */
public class CommandCallback implements CompletionCallback {
    public final BleControllerV1 controller;
    public final IResultCallback iResultcallback;

    public CommandCallback(BleControllerV1 controller, IResultCallback iResultcallback) {
        this.controller = controller;
        this.iResultcallback = iResultcallback;
    }

    @Override
    public void onError(Exception e) {

        // The send failed, but the command may still have reached the device, so the state is
        // updated as offline and the connection is closed right away.
        L.e("tyble_ControllerV1", "onError: " + e.getMessage());
        iResultcallback.onError("error", "cmd send error");
        controller.updateDeviceState(false, "cmd send error ,maybe success");
        // 命令错误后断开连接
        controller.destroy2();


    }

    @Override
    public void onSuccess() {
        L.d("tyble_ControllerV1", "onCommandSuccess: ");
        // 命令发送完
        iResultcallback.onSuccess();

        controller.updateDeviceState(true, "");

        // 延时 1000ms 后断开
        controller.handler.postDelayed(new CommandCallbackTask(this), 1000);
    }


}
