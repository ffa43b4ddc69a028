package com.tuya.sdk.config.enums;

/**
 * Wi-Fi security of the network a device joins (deprecated setting of ApConfigBuilder).
 */
public enum WifiSecurityEnum {
}
