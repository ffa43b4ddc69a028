/*
 * Runnable that destroys the controller of the given CommandCallback, which posts it 1000 ms after
 * a successful non-plus command.
 */
package com.tuya.sdk.bluetooth;

/**
 * 命令发送成功后延时断开连接
 */
public class CommandCallbackTask implements Runnable {
    public final CommandCallback commandCallback;

    public CommandCallbackTask(CommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    @Override
    public void run() {
        commandCallback.controller.destroy();
    }
}
