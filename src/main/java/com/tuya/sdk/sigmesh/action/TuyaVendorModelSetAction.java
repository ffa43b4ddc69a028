/*
 * Encodes a list of data points into a vendor-model set payload, sent with a caller-chosen opcode
 * (0xc9 by default) and answered with 0xcd. Each DpCommandBean becomes a record of id byte, type
 * byte, an optional length byte and value bytes; the records are concatenated in list order and
 * prefixed with 0x01.
 */
package com.tuya.sdk.sigmesh.action;

import android.text.TextUtils;

import com.tuya.sdk.sigmesh.bean.DpCommandBean;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.utils.HexUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TuyaVendorModelSetAction extends VendorModelMessageAcked {

    private static final String TAG = "LightModeSetAction";

    protected static int OP_CODE = 0xc9;
    protected static int BACK_OP_CODE = 0xcd;
    private final static int mCompanyIdentifier = 0x07D0;

    private List<DpCommandBean> mCommandBeans;

    protected int getOPCode() {
        return OP_CODE;
    }

    public TuyaVendorModelSetAction(List<DpCommandBean> commandBeans) {
        this(commandBeans, OP_CODE);
    }

    public TuyaVendorModelSetAction(List<DpCommandBean> commandBeans, int opcode) {
        super(0x07D00004, mCompanyIdentifier, opcode, BACK_OP_CODE, null);
        mCommandBeans = commandBeans;
    }

    public List<DpCommandBean> getCommandBeans() {
        return mCommandBeans;
    }

    /**
     * An empty command list yields the single byte 0x01. One bool data point "1" set true yields
     * 01 01 01 01: prefix, id, type, value.
     */
    @Override
    public byte[] assembleMessageParameters() {
        mAid = SecureUtils.calculateK4(mAppKey);
        ArrayList<ByteBuffer> dataPointList = new ArrayList<>();
        for (DpCommandBean dpCommandBean : mCommandBeans) {
            // Only the low byte of the parsed id is sent; a non-numeric id makes parseInt throw.
            byte dpId = (byte)(Integer.parseInt(dpCommandBean.dpId) & 0xff);
            byte[] length = null;
            byte[] value = null;
            byte type = 0x00;
            String dpType = dpCommandBean.getDpType();
           // Bool, value and enum records carry no length byte; getDpValue must hold the matching
           // boxed type or the cast throws.
           if (TextUtils.equals(dpType, "bool")) {
                type = 0x01;
                value = new byte[]{(byte)(((boolean)dpCommandBean.getDpValue()) ? 0x01 : 0x00)};
            } else if (TextUtils.equals(dpType, "value")) {
                type = 0x02;
                value = SigMeshUtil.intToByteArray((int)dpCommandBean.getDpValue());
            } else if (TextUtils.equals(dpType, "string")) {
                // String length is one byte masked with 0xff, taken from the encoded bytes, not
                // the character count.
                type = 0x03;
                value = ((String) dpCommandBean.getDpValue()).getBytes();
                length = new byte[]{(byte)(value.length & 0xff)};
            } else if (TextUtils.equals(dpType, "enum")) {
                type = 0x04;
                value = new byte[]{(byte)((int)dpCommandBean.getDpValue() & 0xff)};
            } else if (TextUtils.equals(dpType, "bitmap")) {
                // Bitmaps use the narrowest of 1, 2 or 4 bytes; 0x1234 is sent as length 02 and
                // value 12 34, high byte first.
                type = 0x05;
                int v = (int)dpCommandBean.getDpValue();
                if (v <= 0xff) {
                    length = new byte[]{0x01};
                    value = new byte[]{(byte)(v & 0xff)};
                } else if (v <= 0xffff) {
                    length = new byte[]{0x02};
                    value = new byte[]{(byte)((v >> 8) & 0xff), (byte)(v & 0xff)};
                } else {
                    length = new byte[]{0x04};
                    value = SigMeshUtil.intToByteArray(v);
                }
            } else {
                // Any other type is sent as raw bytes decoded from a hex string with type 0x00;
                // when decoding returns null the record has length 0x00 and no value.
                type = 0x00;
                value = HexUtil.hexStringToBytes((String) dpCommandBean.getDpValue());
                if (value == null) {
                    length = new byte[]{0x00};
                } else {
                    length = new byte[]{(byte)(value.length & 0xff)};
                }
            }

            int valueLength = value == null ? 0 : value.length;
            ByteBuffer dataPointBuffer = null;
            // Record size is id and type bytes, plus one if a length byte is present, plus the
            // value.
            if (length != null) {
                dataPointBuffer = ByteBuffer.allocate(3 + valueLength);
            } else {
                dataPointBuffer = ByteBuffer.allocate(2 + valueLength);
            }
            dataPointBuffer.put(dpId);
            dataPointBuffer.put(type);
            if (length != null) {
                dataPointBuffer.put(length);
            }
            if (value != null) {
                dataPointBuffer.put(value);
            }
            dataPointList.add(dataPointBuffer);
        }

        byte[] data;
        byte[] dataTemp;
        ByteBuffer dataByte = ByteBuffer.allocate(0);
        // Each later pass reallocates a buffer holding the bytes so far followed by the next
        // record.
        for (ByteBuffer dataPointBuffer : dataPointList) {
            data = dataPointBuffer.array();
            dataTemp = dataByte.array();
            // Records are at least two bytes long, so the empty check matches only before the
            // first record is added.
            if (dataTemp == null || dataTemp.length == 0) {
                dataByte = ByteBuffer.allocate(data.length);
                dataByte.put(data);
                continue;
            }

            dataByte = ByteBuffer.allocate(data.length + dataTemp.length);
            dataByte.put(dataTemp);
            dataByte.put(data);
        }

        data = dataByte.array();

        ByteBuffer paramsBuffer = ByteBuffer.allocate(1 + data.length);
        paramsBuffer.put((byte)0x01);
        paramsBuffer.put(data);
        byte[] params = paramsBuffer.array();

        return params;
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }

}
