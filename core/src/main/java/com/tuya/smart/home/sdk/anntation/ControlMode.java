package com.tuya.smart.home.sdk.anntation;

/**
 * Marks a string that holds a home's control mode.
 */
public @interface ControlMode {
}
