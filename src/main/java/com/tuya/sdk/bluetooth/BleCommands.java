/*
 * Builds the short byte frames sent to a device; the first byte of each frame is the command
 * number.
 */
package com.tuya.sdk.bluetooth;

public class BleCommands {
    /**
     * 0x00 设备握手
     */
    public static byte[] getHandshakeCommand() {

        // A new array is made on each call, so callers may change the bytes they get.
        return new byte[]{0x00, 0x54, 0x59};
    }

    /**
     * 0x09设备初始化
     */
    public static byte[] getInitCommand() {
        return new byte[]{0x09, 0x54, 0x59};
    }

    /**
     * 0x06,设置设备类型
     */
    public static byte[] buildTypeCommand(int type) {

        // The cast keeps only the low 8 bits, so a type of 300 is sent as 44.
        return new byte[]{0x06, (byte) type};
    }

    /**
     * 0x08设置设备模式
     */
    public static byte[] buildModeCommand(int mode) {

        // The same cast as in buildTypeCommand applies to mode.
        return new byte[]{0x08, (byte) mode};
    }

}
