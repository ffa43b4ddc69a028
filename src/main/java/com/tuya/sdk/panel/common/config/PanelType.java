/*
 * Panel kinds that PanelConfig.getPanelType returns: group or single device.
 */
package com.tuya.sdk.panel.common.config;

/**
 * 面板类型 设备类型
 */

public class PanelType {
    public static final int GROUP_PANEL = 1;
    public static final int SMART_PANEL = 2;
}
