/*
 * Builds the command frames that the channel controller writes to the device's data-channel
 * characteristic. The first byte of each frame selects the command, and the result builders append
 * a status byte.
 */
package com.tuya.sdk.ble.core.channel;

/**
 * 数据通道协议命令
 */
public class ChannelCode {

    private ChannelCode() {
        //no implement
    }

    /**
     * 向设备申请传输数据
     */
    public static byte[] applyDeviceStart() {
        return new byte[]{0x00, 0x54, 0x59};
    }

    /**
     * 向设备停止数据通道通信
     */
    public static byte[] applyDeviceStop() {
        return new byte[]{0x09, 0x54, 0x59};
    }

    /**
     * 确认每个大包数据结果
     */
    public static byte[] checkPerPackageResult(int status) {
        // Only the low 8 bits of status are kept by the byte cast, so values above 255 wrap.
        return new byte[]{0x06, (byte) status};
    }

    /**
     * 确认所有大包数据结果
     */
    public static byte[] checkPackageResult(int status) {
        return new byte[]{0x08, (byte) status};
    }
}
