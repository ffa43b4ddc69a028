package com.tuya.sdk.bluetooth;

/**
 * A firmware upgrade handed to a protocol delegate.
 */
public class OtaParam {
}
