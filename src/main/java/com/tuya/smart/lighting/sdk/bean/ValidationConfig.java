/*
 * Declares no members; serves as the value type of validationConditions.
 */
package com.tuya.smart.lighting.sdk.bean;

public class ValidationConfig {
}
