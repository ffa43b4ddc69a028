package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * 命令执行成功回调
 * Reports a command result to the caller, updates the device state, then destroys the controller
 * (a v1 or a v1-plus one).
 */
public class CommandCallback implements CompletionCallback {
    public final AbstractBleController controller;
    public final IResultCallback iResultcallback;
    private final String tag;
    private final boolean plus;

    public CommandCallback(BleControllerV1 controller, IResultCallback iResultcallback) {
        this(controller, iResultcallback, "tyble_ControllerV1", false);
    }

    public CommandCallback(BleControllerV1Plus ble_controller, IResultCallback w_callback) {
        this(ble_controller, w_callback, "tyble_ControllerV1_PLUS", true);
    }

    private CommandCallback(AbstractBleController controller, IResultCallback callback, String tag, boolean plus) {
        this.controller = controller;
        this.iResultcallback = callback;
        this.tag = tag;
        this.plus = plus;
    }

    @Override
    public void onError(Exception e) {

        // The send failed, but the command may still have reached the device, so the state is
        // updated as offline and the connection is closed right away.
        L.e(tag, "onError: " + e.getMessage());
        iResultcallback.onError("error", "cmd send error");
        controller.updateDeviceState(false, "cmd send error ,maybe success");
        // 命令错误后断开连接
        controller.destroy();


    }

    @Override
    public void onSuccess() {
        L.d(tag, "onCommandSuccess: ");
        // 命令发送完
        iResultcallback.onSuccess();

        controller.updateDeviceState(true, "");

        // 延时 1000ms 后断开; teardown is delayed, while error handling destroys immediately.
        controller.handler.postDelayed(plus ? new CommandCompleteTask(this) : new CommandCallbackTask(this), 1000);
    }


}
