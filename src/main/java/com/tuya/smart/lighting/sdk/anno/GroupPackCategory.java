package com.tuya.smart.lighting.sdk.anno;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a String that holds a group pack Category code.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface GroupPackCategory {
}
