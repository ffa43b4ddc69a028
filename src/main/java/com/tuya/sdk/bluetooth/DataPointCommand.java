/*
 * Encodes a list of data points into one vendor payload: a leading 0x01 byte, then one record per
 * point in list order. Each record is an id byte, a type byte, an optional length byte, then the
 * value bytes. bool, value and enum records have no length byte, while string, bitmap and raw
 * records do. The command id comes from the constructor (0xC9 by default), and responses are
 * matched against 0xCD.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataPointCommand extends BaseSigMeshCommand {
    public static final String actionName = "LightModeSetAction";
    public static int defaultCommandId = 0xC9; //201
    public static int responseId10 = 0xCD; //205
    public static final int timeoutMs10 = 2000;

    public List<DpCommandBean> dataPoints;
    public DataPointCommand(List<DpCommandBean> dataPoints) {
        this(dataPoints,defaultCommandId);
    }

    public DataPointCommand(List<DpCommandBean> dataPoints,int commandId) {
        super(131072004, timeoutMs10, commandId, responseId10, null);
        this.dataPoints = dataPoints;
    }


    public int getCommandId4() {
        return defaultCommandId;
    }
    

    public List<DpCommandBean> getDataPoints() {
        return dataPoints;
    }

    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        List<ByteBuffer> dpBuffers = new ArrayList<>();

        // 每个dp构建
        for (DpCommandBean dp : dataPoints) {
            int length = 0;
            // dpId is a decimal string and only its low byte is kept, so "257" encodes as 0x01. A
            // non-numeric id throws NumberFormatException.
            byte id = (byte) (Integer.parseInt(dp.dpId) & 0xFF);
            int type = 0;
            byte[] data = null;
            byte[] dataLength = null;
            if (TextUtils.equals(dp.getDpType(), "bool")) {
                type = 1;
                data = new byte[1];
                data[0] = (byte) ((boolean) dp.getDpValue() ? 0x01 : 0x00);
                length = data.length;

            } else if (TextUtils.equals(dp.getDpType(), "value")) {
                type = 2;
                // The record length is whatever intToBytes returns, and this type gets no length
                // byte.
                data = ByteUtils7.intToBytes((int) dp.getDpValue());
                length = data.length;

            } else if (TextUtils.equals(dp.getDpType(), "string")) {
                type = 3;
                String value = (String) dp.getDpValue();
                // Uses the platform default charset. The length byte keeps only the low 8 bits, so
                // a 300-byte string records 0x2C while all 300 bytes are still written.
                data = value.getBytes();
                length = data.length;
                dataLength = new byte[1];
                dataLength[0] = (byte) (length & 0xFF);

            } else if (TextUtils.equals(dp.getDpType(), "enum")) {
                type = 4;
                data = new byte[1];
                // Only the low byte of the int is sent, e.g. 258 becomes 0x02.
                data[0] = (byte) ((int) dp.getDpValue() & 0xFF);
                length = data.length;

            } else if (TextUtils.equals(dp.getDpType(), "bitmap")) {
                type = 5;
                int value = (int) dp.getDpValue();
                // Width is chosen by magnitude: 0x80 gives length 1, 0x1234 gives length 2 with
                // bytes 12 34 (high byte first), and 0x12345 gives length 4 via intToBytes.
                // Negative values are <= 0xFF, so they take the first branch and send only their
                // low byte, e.g. -1 becomes 0xFF.
                if (value <= 0xFF) {
                    dataLength = new byte[1];
                    dataLength[0] = 1;
                    data = new byte[1];
                    data[0] = (byte) (value & 0xFF);
                    length = data.length;

                } else if (value <= 0xFFFF) {
                    dataLength = new byte[1];
                    dataLength[0] = 2;
                    data = new byte[2];
                    data[0] = (byte) ((value >> 8) & 0xFF);
                    data[1] = (byte) (value & 0xFF);
                    length = data.length;

                } else {
                    dataLength = new byte[1];
                    dataLength[0] = 4;
                    data = ByteUtils7.intToBytes(value);
                    length = data.length;

                }
            } else {
                // raw
                data = ByteUtils.hexStringToBytes((String) dp.getDpValue());
                // Any type not matched above is treated as a hex string, and the type byte stays
                // 0. When the conversion yields null, the record gets a zero length byte and no
                // value bytes.
                if (data == null) {
                    dataLength = new byte[1];
                    dataLength[0] = 0;
                    length = 0;
                } else {
                    dataLength = new byte[1];
                    dataLength[0] = (byte) (data.length & 0xFF);
                    length = data.length;
                }
            }

            // Two header bytes (id and type), plus one when a length byte exists. For example, a
            // bool record is 3 bytes and a 5-byte string record is 8.
            ByteBuffer dataBuffer = dataLength == null ? ByteBuffer.allocate(2 + length) : ByteBuffer.allocate(3 + length);
            dataBuffer.put(id);
            dataBuffer.put((byte) (type & 0xFF));
            if (dataLength != null) {
                dataBuffer.put(dataLength);
            }
            if (data != null) {
                dataBuffer.put(data);
            }
            dpBuffers.add(dataBuffer);

        }

        // Joins the records in list order by allocating a larger buffer on each pass. The first
        // pass copies only the record, because the running buffer is still empty. An empty list
        // leaves the result zero-length.
        ByteBuffer tempBuffer = ByteBuffer.allocate(0);
        for (ByteBuffer dpBuffer : dpBuffers) {

            ByteBuffer allBuffer;
            byte[] byte0 = dpBuffer.array();
            byte[] byte1 = tempBuffer.array();

            if (byte1 == null || byte1.length == 0) {
                allBuffer = ByteBuffer.allocate(byte0.length);
                allBuffer.put(byte0);
            } else {
                allBuffer = ByteBuffer.allocate(byte0.length + byte1.length);
                allBuffer.put(byte1);
                allBuffer.put(byte0);
            }

            tempBuffer = allBuffer;
        }

        byte[] byte0 = tempBuffer.array();
        // Prefixes 0x01 before the records, so an empty list yields just {0x01}. For example, a
        // single bool point with id "1" and value true gives 01 01 01 01.
        ByteBuffer payBuffer = ByteBuffer.allocate(1 + byte0.length);
        payBuffer.put((byte) 0x01);
        payBuffer.put(byte0);
        return payBuffer.array();
    }

    @Override
    public int getResponseId() {
        return responseId10;
    }
}
