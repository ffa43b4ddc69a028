package com.tuya.smart.sdk.api;

/**
 * Told of a gateway's sub-devices.
 */
public interface ISubDevListener {
}
