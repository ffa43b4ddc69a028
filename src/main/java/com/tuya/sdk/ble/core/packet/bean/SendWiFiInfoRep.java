package com.tuya.sdk.ble.core.packet.bean;

/**
 * 发送WiFi信息。
 */

public class SendWiFiInfoRep extends SimpleRep {
}
