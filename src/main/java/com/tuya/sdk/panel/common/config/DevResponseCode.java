/*
 * String codes for failed device commands: gateway offline, upgrading, device offline, permission
 * denied.
 */
package com.tuya.sdk.panel.common.config;

public class DevResponseCode {

    /**
     * 因为网关离线，导致命令无法执行
     */
    public static final String GW_OFFLINE = "GW_OFFLINE";

    /**
     * 设备在升级中
     */
    public static final String ERROR_UPGRADING = "UPGRADEING";

    /**
     * 设备离线
     */
    public static final String DEV_OFFLINE = "DEV_OFFLINE";

    /**
     * 权限不足
     */
    public static final String PERMISSION_DENIED = "PERMISSION_DENIED";
}
