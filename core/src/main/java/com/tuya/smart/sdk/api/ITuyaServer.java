/*
 * Declares a single query: whether the server connection is up.
 */
package com.tuya.smart.sdk.api;

public interface ITuyaServer {
    boolean isServerConnect();
}
