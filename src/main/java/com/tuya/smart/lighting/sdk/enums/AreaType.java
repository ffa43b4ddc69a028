package com.tuya.smart.lighting.sdk.enums;

/**
 * Kind of an area.
 */
public enum AreaType {
}
