package com.tuya.smart.home.sdk.api.config;

/**
 * One pairing session, started and stopped by its caller.
 */
public interface IConfig {
    /**
     * stop ends the session that start began. The caller owns both calls.
     */
    void start();

    void stop();
}
