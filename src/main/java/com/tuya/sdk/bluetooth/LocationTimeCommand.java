/*
 * Builds a time and location frame: a 3-byte head (02 0B, then the first flag byte), followed by
 * seconds, time zone, longitude and latitude. Bits of the flag byte select which fields are
 * filled: bit 2 the current epoch seconds, bit 1 the time-zone offset, bit 0 the coordinates.
 * Fields that are not selected are sent as zeros of their fixed width. The command id defaults to
 * 0xCA, and responses match 0xCD.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SecureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationTimeCommand extends BaseSigMeshCommand {
    public static int commandId8 = 0xCA; //202
    public static int responseId9 = 0xCD; //205
    public static final int timeoutMs9 = 2000;
    public byte[] flags;
    public String latitude;
    public String longitude;

    public LocationTimeCommand(byte[] flag,String latitude, String longitude) {
        this(flag ,latitude,longitude, commandId8);
    }

    public LocationTimeCommand(byte[] flags,String latitude, String longitude, int commandId) {
        super(131072004, timeoutMs9, commandId, responseId9, null);
        this.flags = flags;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns 0.0 for input that cannot be parsed, including null, after printing the stack trace.
     * A bad coordinate is therefore sent as 0 instead of failing the build.
     */
    private double parseDoubleOrZero(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return 0.0;
    }

    /**
     * Returns the static default 0xCA even when the four-argument constructor was given another
     * id. configure reads getCommandId, not this method.
     */
    public int getCommandId3() {
        return commandId8;
    }


    @Override
    public byte[] buildPayload() {
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);

        byte[] head = new byte[3];
        head[0] = 0x02;
        head[1] = 0x0B;
        int flag = 0;
        // Missing or empty flags leave flag 0 and head[2] 0, so every field below is zeroed. For
        // example, {0x07} fills all three fields, while {0x04} fills only seconds.
        if (flags != null && flags.length > 0) {
            flag = flags[0] & 0xFF;
            head[2] = flags[0];
        }

        byte[] seconds = new byte[4];
        byte[] timeZone = new byte[2];
        byte[] lonBytes = new byte[2];
        byte[] latBytes = new byte[2];

        // 1. seconds
        if (((flag >> 2) & 0x01) == 1) {
            // Seconds since the epoch, cast down to int.
            int currentSeconds = (int) (System.currentTimeMillis() / 1000);
            seconds = ByteUtils9.intToBytesBE(currentSeconds);
        } else {
            Arrays.fill(seconds, (byte) 0);
        }

        // 2. time_zone
        if (((flag >> 1) & 0x01) == 1) {
            int tzOffset = ByteUtils9.getTimeZoneOffset();
            timeZone = ByteUtils9.shortToBytesBE(tzOffset);
        } else {
            Arrays.fill(timeZone, (byte) 0);
        }

        // 3. latitude + longitude
        if ((flag & 0x01) == 1) {
            // Scales by 100 and truncates, so latitude "45.5" becomes 4550 and longitude "121.5"
            // becomes 12150 before the two-byte encoding.
            int lat = (int) (parseDoubleOrZero(latitude) * 100);
            int lon = (int) (parseDoubleOrZero(longitude)* 100);
            latBytes = ByteUtils9.shortToBytesBE(lat);
            lonBytes = ByteUtils9.shortToBytesBE(lon);
        } else {
            Arrays.fill(latBytes, (byte) 0);
            Arrays.fill(lonBytes, (byte) 0);
        }

        // 拼接结果
        List<byte[]> bytes = new ArrayList<>();
        bytes.add(head);
        bytes.add(seconds);
        bytes.add(timeZone);
        bytes.add(lonBytes);
        bytes.add(latBytes);

        return ByteUtils9.concatAll(bytes);
    }

    @Override
    public int getResponseId() {
        return responseId9;
    }
}
