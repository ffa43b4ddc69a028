package com.tuya.smart.sdk.api;

/**
 * Push of the personal center.
 */
public interface ITuyaPush {
}
