/*
 * Decodes a device-information reply into public fields and sets the success flag inherited from
 * Reps. parseRep reads the packet through a ByteBuffer as fixed-width blocks followed by two
 * length-prefixed strings. The version and version2 helpers turn 2- and 3-byte groups into dotted
 * strings, and ByteUtil converts the integer, hex and text fields. A packet too short for any read
 * ends parsing with success false, and fields already assigned keep their new values.
 */
package com.tuya.sdk.ble.core.packet.bean;

import com.tuya.sdk.bluetooth.ByteUtil;

import java.nio.ByteBuffer;

public class WiFiDevInfoRep extends Reps {
    public int version;
    public String protocolVer;
    public int devAttribute;
    public String baselineVer;
    public String softVer;
    public String modulesSoftVer;
    public String cadVer;
    public String cdVer;
    public int modulesOtaChannel;
    public boolean modulesOnline;
    public boolean optionsIsFK;
    public int optionsOtaChannel;
    public boolean needSchema;
    public int packetMaxSize;
    public String hid;
    public String productKey;
    public String productKeyStr;
    public String devId;
    public String uuid;
    public int uuidLen;
    public String optionsUdf;
    public int optionsUdfLen;

    private String version(byte[] temp) {
        // Shorter input yields an empty string; each byte is printed unsigned, so {1, 0xFF} gives
        // "1.255".
        if (temp.length < 2) {
            return "";
        }
        return (temp[0] & 0xFF) + "." + (temp[1] & 0xFF);
    }

    private String version2(byte[] temp) {
        // Same rule over three bytes, so {2, 0, 10} gives "2.0.10".
        if (temp.length < 3) {
            return "";
        }
        return (temp[0] & 0xFF) + "." + (temp[1] & 0xFF) + "." + (temp[2] & 0xFF);
    }

    @Override
    public void parseRep(byte[] data) {
        // Null or empty input fails at once, so no field is assigned.
        if (data == null || data.length == 0) {
            success = false;
            return;
        }
        // Fields are read strictly in wire order; each fixed-width block consumes its bytes even
        // when the value is unused, so reordering or resizing any read shifts every later field.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        // The fixed blocks before the UUID length byte take 88 bytes, so a valid packet needs at
        // least 88 + 1 + uuidLen + 1 bytes.
        try {
            version = byteBuffer.get() & 0xff;
            byte[] temp = new byte[2];
            byteBuffer.get(temp);
            protocolVer = version(temp);
            temp = new byte[4];
            byteBuffer.get(temp);
            // Four bytes go to ByteUtil.bytesToInt from offset 0, so their byte order is whatever
            // that helper uses.
            devAttribute = ByteUtil.bytesToInt(temp, 0);
            //基线版本
            temp = new byte[2];
            byteBuffer.get(temp);
            baselineVer = version(temp);
            temp = new byte[3];
            byteBuffer.get(temp);
            softVer = version2(temp);
            temp = new byte[3];
            byteBuffer.get(temp);
            cadVer = version2(temp);
            temp = new byte[3];
            byteBuffer.get(temp);
            cdVer = version2(temp);
            //子模块软件版本
            temp = new byte[3];
            byteBuffer.get(temp);
            modulesSoftVer = version2(temp);
            //子模块OTA通道
            modulesOtaChannel = byteBuffer.get() & 0xff;
            //子模块在线状态
            modulesOnline = (byteBuffer.get() & 0xff) == 1;
            //是否FK芯片
            optionsIsFK = (byteBuffer.get() & 0xff) == 1;
            //主模组OTA通道
            optionsOtaChannel = byteBuffer.get() & 0xff;
            //是否需要上报Schema
            needSchema = (byteBuffer.get() & 0x01) == 1;
            // 蓝牙包发送最大字节,2字节
            temp = new byte[2];
            byteBuffer.get(temp);
            packetMaxSize = ByteUtil.twoBytesToInt(temp);
            // hid
            temp = new byte[6];
            byteBuffer.get(temp);
            // The six hid bytes are kept as hex text rather than decoded as characters.
            hid = ByteUtil.bytesToHexString(temp);
            //Product Key
            temp = new byte[16];
            byteBuffer.get(temp);
            productKey = ByteUtil.bytesToString(temp);
            //Product Key Str
            temp = new byte[16];
            byteBuffer.get(temp);
            productKeyStr = ByteUtil.bytesToString(temp);
            //Devid
            temp = new byte[22];
            byteBuffer.get(temp);
            devId = ByteUtil.bytesToString(temp);
            //UUID
            byteBuffer.get(temp = new byte[uuidLen = byteBuffer.get() & 0xff]);
            uuid = ByteUtil.bytesToString(temp);
            //options UDF
            if ((optionsUdfLen = byteBuffer.get() & 0xff) > 0) {
                byteBuffer.get(temp = new byte[optionsUdfLen]);
                optionsUdf = ByteUtil.bytesToString(temp);
            }
        } catch (Exception e) {
            success = false;
            return;
        }
        // Reached only when every read above completed within the packet.
        success = true;
    }

}
