/*
 * Picks the BleChannel implementation from a product's protocol version and security flag. With
 * smart security, 100, 102, 200, 400, 101 and 301 map to their controllers, and any other version
 * falls back to ControllerV2.
 */
package com.tuya.sdk.bluetooth;

/**
 * 应用层  协议
 */

public class ProtocolHandlerFactory {

    public static BleChannel create(int productProtocolVer, boolean isSupportSmartSecurity) {

        if (isSupportSmartSecurity)
            // 如果产品支持安全通信数据保护, 分配安全通信相关的协议处理器
            switch (productProtocolVer) {
                case 100:
                    return new BleControllerV1();
                case 102:
                    return new BleControllerV1Plus();

                case 200:
                    return new ControllerV2();

                case 400:
                    return new ControllerV4();

                case 101: //支持传输指令的WIFI网关
                    return new WifiV1Controller();
                case 301: //仅协议通道  wifi转蓝牙网关 v2
                    return new WifiV2Controller();

                default:
                    return new ControllerV2();
            }
        else
            // 如果产品不支持安全通信数据保护, 分配非安全通信相关的协议处理器
            switch (productProtocolVer) {
                case 101: //支持传输指令的WIFI网关
                    return new WifiV1Controller();
                case 301: //仅协议通道  wifi转蓝牙网关 v2
                    return new WifiV2Controller();
                // Without security only 101 and 301 pick Wi-Fi controllers; every other version,
                // including 100 and 200, gets BleDeviceController.
                default:
                    return new BleDeviceController();
            }
    }
}
