package com.tuya.smart.home.sdk.anntation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a string that holds a home's control mode.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface ControlMode {
}
