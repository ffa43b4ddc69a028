/*
 * Builds a time sync payload: header 02 0b plus the flag byte from the request, then time, time
 * zone, longitude and latitude fields. Flag bit 2 selects the current time, bit 1 the time zone
 * and bit 0 the coordinates; each unselected field is sent as zeros. With flag 0x05, time and
 * coordinates are filled and the time zone is zero.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.util.ByteHelper;
import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TuyaVendorSyncTimeAction extends VendorModelMessageAcked {

    protected static int OP_CODE = 0xca;
    protected static int BACK_OP_CODE = 0xcd;
    private final static int mCompanyIdentifier = 0x07D0;

    private String longitude;
    private String latitude;
    private byte[] request;

    public TuyaVendorSyncTimeAction(byte[] request, String latitude, String longitude) {
        this(request, latitude, longitude, OP_CODE);
    }

    public TuyaVendorSyncTimeAction(byte[] request, String latitude, String longitude, int opcode) {
        super(0x07D00004, mCompanyIdentifier, opcode, BACK_OP_CODE, null);
        this.request = request;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected int getOPCode() {
        return OP_CODE;
    }

    @Override
    public byte[] assembleMessageParameters() {
        mAid = SecureUtils.calculateK4(mAppKey);
        int flag = 0;

        byte[] b_head = new byte[3];
        b_head[0] = 0x02;
        b_head[1] = 0x0b;
        // A null or empty request gives flag 0, so every field after the header is zero.
        if (request != null && request.length > 0) {
            flag = request[0] & 0xFF;
            b_head[2] = request[0];
        }

        byte[] b_time = new byte[4];
        byte[] b_time_zone = new byte[2];
        byte[] b_latitude = new byte[2];
        byte[] b_longitude = new byte[2];

        //先判断时间，再判断时区
        if ((((flag >> 2) & 0x01) == 1)) {
            // Current Unix time in whole seconds, narrowed to int.
            int time = (int) (System.currentTimeMillis() / 1000);
            b_time = ByteHelper.intToByte4(time);
        } else {
            Arrays.fill(b_time, (byte) 0);
        }

        if ((((flag >> 1) & 0x01) == 1)) {
            b_time_zone = ByteHelper.intToByte2(ByteHelper.getTimeZoneIntValueBy100Times());
        } else {
            Arrays.fill(b_time_zone, (byte) 0);
        }

        //再判断经纬度
        if ((((flag) & 0x01) == 1)) {
            // Coordinates are scaled by 100 and truncated toward zero; "30.5" becomes 3050 and
            // "-30.5" becomes -3050.
            int i_latitude = (int) (parseDouble(latitude) * 100);
            int i_longitude = (int) (parseDouble(longitude) * 100);
            b_latitude = ByteHelper.intToByte2(i_latitude);
            b_longitude = ByteHelper.intToByte2(i_longitude);
        } else {
            Arrays.fill(b_latitude, (byte) 0);
            Arrays.fill(b_longitude, (byte) 0);
        }

        // Longitude is placed before latitude, opposite to the order they are computed and passed
        // to the constructor.
        List<byte[]> input = new ArrayList<>();
        input.add(b_head);
        input.add(b_time);
        input.add(b_time_zone);
        input.add(b_longitude);
        input.add(b_latitude);
        return ByteHelper.mergeByteList(input);
    }

    /**
     * Returns 0 when the text is null or not a number, after printing the stack trace, so bad
     * coordinates are sent as 0.
     */
    private double parseDouble(String code) {
        double v = 0;
        try {
            v = Double.parseDouble(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public int getBackOpCode() {
        return BACK_OP_CODE;
    }
}
