/*
 * Runnable that, when run, destroys the controller held by the given command callback, and does
 * nothing else.
 */
package com.tuya.sdk.bluetooth;

public class CommandCompleteTask implements Runnable {
    public final CommandCallback commandCallback;

    public CommandCompleteTask(CommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    @Override
    public void run() {
        commandCallback.controller.destroy();
    }
}
