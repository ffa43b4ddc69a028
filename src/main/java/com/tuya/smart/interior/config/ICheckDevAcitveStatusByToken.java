package com.tuya.smart.interior.config;

/**
 * Watches the cloud for the device that registers with a pairing token.
 */
public interface ICheckDevAcitveStatusByToken {
    /**
     * Begins watching; results go to the listener given when the watcher was made.
     */
    void start();

    void stop();
}
