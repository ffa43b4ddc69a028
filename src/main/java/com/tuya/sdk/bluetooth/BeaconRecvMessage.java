/*
 * Holds one received beacon message: its raw bytes plus the parsed counter, protocol version,
 * command, device mac and parameter bytes, with hex output for logging.
 */
package com.tuya.sdk.bluetooth;

public class BeaconRecvMessage {
    /**
     * 原始数据
     */
    public byte[] raw;
    /**
     *  计数器
     */
    public long sn;
    /**
     * 协议版本
     */
    public int version = 0x00;
    /**
     * 控制命令
     */
    public int cmd;
    /**
     * 设备 mac 地址
     */
    public String mac;
    /**
     * Command parameter bytes, set separately from raw.
     */
    public byte[] params;


    public void setRaw (byte[] raw) {
        this.raw = raw;
    }

    public byte[] getRaw () {
        return raw;
    }

    /**
     * Upper-case hex of raw, or null when ByteUtil.toHex returns null.
     */
    public String getRawHex () {
        String hex = ByteUtil.toHex(raw);
        if (hex == null) {
            return null;
        }
        return hex.toUpperCase();
    }

    public long getSn() {
        return sn;
    }

    public void setSn(long sn) {
        this.sn = sn;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setParams (byte[] params) {
        this.params = params;
    }

    public byte[] getParams () {
        return params;
    }

    @Override
    public String toString() {
        // Prints sn, version and cmd as decimal numbers, and params and raw as hex.
        return "TYBeaconRecv{" +
                "sn=" + sn +
                ", version=" + version +
                ", cmd=" + cmd +
                ", mac=" + '\'' + mac + '\'' +
                ", params=" + ByteUtil.toHex(params) +
                ", raw=" + ByteUtil.toHex(raw) +
                '}';
    }
}
