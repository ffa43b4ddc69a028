/*
 * Decodes a device information reply into public fields in one pass over a ByteBuffer, so each
 * read depends on earlier reads having consumed the right number of bytes. A fixed header comes
 * first: two versions, an info flag byte, a bind byte, a six-byte random, a hardware version and a
 * 32-byte auth key. The protocol version then decides how much follows. 2.x stops after the
 * header. 3.0 and later read firmware, hardware and device-id blocks, and ptl thresholds 31, 33,
 * 40 and 42 each add more fields. success ends true only when parsing finishes without a rejected
 * protocol, a rejected function bit or an exception.
 */
package com.tuya.sdk.ble.core.packet.bean;

import android.text.TextUtils;

import com.tuya.sdk.bluetooth.AsciiCodec;
import com.tuya.sdk.bluetooth.ByteCodec;
import com.tuya.sdk.bluetooth.ByteUtil;

import java.nio.ByteBuffer;

/**
 * 设备信息回复
 */
public class DeviceInfoRep extends Reps {

    public String deviceVersion;
    public String protocolVersion;
    public String mcuVersion;
    public String mcuHardVersion;
    public byte[] srand;
    public String hardwareVersion;
    public String authKey;
    public String devId;
    public String bleMacAddr;
    public boolean isBind;
    /**
     * Holds only bit 0x02 of the info flag byte, so its value is 0 or 2.
     */
    public int flag;
    public boolean newAuthKey = false;
    public boolean compatEZFlow = false;
    public int adrType;
    public String fwKey = "";
    public String zigbeeMac = "";
    /**
     * Keeps its default of true when data is null or shorter than 12 bytes, because parsing
     * returns before the flag byte is read.
     */
    public boolean v4NeedAuth = true;
    public boolean v4NeedServerAuth = true;
    public boolean needBeaconKey = false;
    public boolean plugPlayFlag = false;

    /**
     * Formats two bytes as unsigned major.minor; for example {1, 0xFF} gives "1.255". Fewer than
     * two bytes give an empty string.
     */
    private String version(byte[] versionInfo) {
        if (versionInfo.length < 2) {
            return "";
        }
        return (versionInfo[0] & 0xFF) + "." + (versionInfo[1] & 0xFF);
    }

    /**
     * Three-part variant; for example {2, 0, 5} gives "2.0.5". Fewer than three bytes give an
     * empty string.
     */
    private String version2(byte[] versionInfo) {
        if (versionInfo.length < 3) {
            return "";
        }
        return (versionInfo[0] & 0xFF)
                + "." + (versionInfo[1] & 0xFF)
                + "." + (versionInfo[2] & 0xFF);
    }

    @Override
    public void parseRep(byte[] data) {
        /*  deviceVersion protocolVersion infologo srand v2HardVersion authKey v4FirmwareVersion
            v4HardVersion v4Functions v4DeviceBind
         */
        if (data == null || data.length < 12) {
            // The fixed header read below is 46 bytes, so input of 12 or more bytes can still run
            // out. The read then throws, the exception is caught, and success keeps its previous
            // value.
            success = false;
            return;
        }
        try {
            byte[] deviceVersionData = new byte[2];
            byte[] protocolVersionData = new byte[2];

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.get(deviceVersionData);
            byteBuffer.get(protocolVersionData);
            byte infoFlag = byteBuffer.get();
            // Info flag bits: 0x01 selects the v4 hardware version, 0x02 marks auth as needed (and
            // is also copied into flag), 0x04 selects the v4 firmware version, 0x08 marks server
            // auth, 0x10 requests the beacon key and 0x20 sets plug and play.
            flag = infoFlag & 2;
            boolean useFirmwareVersion = (infoFlag & 4) > 0;
            boolean useHardwareVersion = (infoFlag & 1) > 0;
            v4NeedAuth = (infoFlag & 2) > 0;
            v4NeedServerAuth = (infoFlag & 8) > 0;
            needBeaconKey = (infoFlag & 16) > 0;
            plugPlayFlag = (infoFlag & 32) > 0;

            int v4Bind = byteBuffer.get() & 0xFF;
            // Only a bind byte of exactly 1 counts as bound.
            isBind = v4Bind == 1;

            byte[] srand = new byte[6];
            byteBuffer.get(srand);

            byte[] hardwareVersionData = new byte[2];
            byte[] authKey = new byte[32];

            byteBuffer.get(hardwareVersionData);
            byteBuffer.get(authKey);

            this.deviceVersion = version(deviceVersionData);
            this.protocolVersion = version(protocolVersionData);
            this.srand = srand;
            this.hardwareVersion = version(hardwareVersionData);
            // authKey starts as the 32 bytes read as ASCII; ptl 33 and above replace it with hex.
            this.authKey = ByteCodec.toAsciiString(authKey);

            // ptl combines the two protocol version bytes as tens and units; for example, 3 and 2
            // give 32.
            int ptl = 0;
            ptl += (protocolVersionData[0] & 0xFF) * 10;
            ptl += (protocolVersionData[1] & 0xFF);
            // Below 20 fails. From 20 to 29 the v4 block is skipped and parsing succeeds with
            // header fields only. At 30 and above parsing continues.
            if (ptl < 20 || ptl >= 30) {
                if (ptl < 30) {
                    success = false;
                    return;
                }
                byte[] v4FirmwareVersion = new byte[3];
                byte[] v4HardVersion = new byte[3];
                byte[] v4Functions = new byte[2];
                byte[] v4DeviceId = new byte[22];

                byteBuffer.get(v4FirmwareVersion);
                byteBuffer.get(v4HardVersion);
                byteBuffer.get(v4Functions);
                // The security byte is read only to move past it.
                byteBuffer.get(); //v4Security 丢弃
                byteBuffer.get(v4DeviceId);

                // 功能位 0x20 或 0x02 置位时不支持
                int functionByte = v4Functions[1] & 0xFF;
                if ((functionByte & 0x20) > 0) {
                    success = false;
                    return;
                }
                if ((functionByte & 0x02) > 0) {
                    success = false;
                    return;
                }

                // Flag bits 0x04 and 0x01 replace the two-part versions with the three-part v4
                // ones.
                if (useFirmwareVersion) {
                    deviceVersion = this.version2(v4FirmwareVersion);
                }
                if (useHardwareVersion) {
                    hardwareVersion = this.version2(v4HardVersion);
                }
                // devId length is the index of the first zero byte in the 22-byte block; for
                // example, 20 ASCII bytes followed by 0 give 20. With no zero byte the length
                // becomes 0, so devId ends empty.
                int devIdLength = 0;
                for (; devIdLength < v4DeviceId.length; devIdLength++) {
                    if ((v4DeviceId[devIdLength] & 0xFF) == 0) {
                        //找到0终结
                        break;
                    }
                }
                // 没有0终结时视为空
                if (devIdLength >= v4DeviceId.length) {
                    devIdLength = 0;
                }
                byte[] devId = ByteUtil.subBytes(v4DeviceId, 0, devIdLength);

                // An empty or non-printable id is stored as an empty string.
                if (devId == null || devId.length == 0 || !AsciiCodec.isPrintable(devId)) {
                    this.devId = "";
                } else {
                    this.devId = ByteCodec.toAsciiString(devId);
                }
                // ptl 31 and above add MCU firmware and hardware versions, and "0.0.0" is stored
                // as empty. Below 31, both stay null.
                if (ptl >= 31) {
                    byte[] v4McuFirmwareVersion = new byte[3];
                    byte[] v4McuHardVersion = new byte[3];
                    byteBuffer.get(v4McuFirmwareVersion);
                    byteBuffer.get(v4McuHardVersion);
                    mcuVersion = version2(v4McuFirmwareVersion);
                    mcuHardVersion = version2(v4McuHardVersion);

                    if (TextUtils.equals(mcuVersion, "0.0.0")) {
                        mcuVersion = "";
                    }

                    if (TextUtils.equals(mcuHardVersion, "0.0.0")) {
                        mcuHardVersion = "";
                    }
                }
                // ptl 33 and above mark the key as new and read an optional compatibility byte,
                // which is true only when present and equal to 1.
                if (ptl >= 33) {
                    this.authKey = ByteUtil.encodeToHex(authKey);
                    this.newAuthKey = true;
                    if (byteBuffer.remaining() > 0) {
                        compatEZFlow = (byteBuffer.get() & 0xFF) == 1;
                    }
                }
                // ptl 42 and above read a four-byte sn that is discarded, the address type, a
                // six-byte MAC, a length-prefixed fwKey and, if bytes remain, a length-prefixed
                // zigbee MAC stored as hex.
                if (ptl >= 42) {
                    byte[] sn = new byte[4];
                    byteBuffer.get(sn);
                    adrType = byteBuffer.get() & 0xFF;
                    byte[] mac = new byte[6];
                    byteBuffer.get(mac);
                    bleMacAddr = ByteUtil.encodeToString(mac);
                    byte[] v4FwKey = new byte[byteBuffer.get() & 0xFF];
                    byteBuffer.get(v4FwKey);
                    fwKey = ByteUtil.encodeToString(v4FwKey);
                    if (byteBuffer.position() < byteBuffer.limit()) {
                        byte[] v4ZigbeeMac = new byte[byteBuffer.get() & 0xFF];
                        byteBuffer.get(v4ZigbeeMac);
                        zigbeeMac = ByteUtil.encodeToHex(v4ZigbeeMac);
                    }
                } else if (ptl >= 40) {
                    byte[] v4FwKey = new byte[byteBuffer.get() & 0xFF];
                    byteBuffer.get(v4FwKey);
                    fwKey = ByteUtil.encodeToString(v4FwKey);
                }
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
