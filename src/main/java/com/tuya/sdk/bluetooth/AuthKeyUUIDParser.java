/*
 * Reassembles a payload that arrives split over several packets and parses an auth key and device
 * name from it. Each packet passed to addSegment is checked and stored as an indexed Segment, and
 * the segment with index 0 also sets totalLength from its first data byte. parseAuthKey calls
 * assembleData, which succeeds only once the stored segment count matches totalLength in 7-byte
 * units, and places each segment at index*7 in one buffer. The fields in that buffer are decoded
 * as US-ASCII into an AuthKeyInfo.
 */
package com.tuya.sdk.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AuthKeyUUIDParser {
    public static final String TAG = "AuthKeyUUIDParser";

    public static class AuthKeyInfo {
        public String authKey;

        public String deviceName;

        public String getAuthKey() {
            return authKey;
        }

        /**
         * Returns the 16 characters at positions 8 to 23 of the digest when the digest is longer
         * than 24 characters, and an empty string otherwise.
         */
        public String getShortAuthKey() {
            String shortAuthKey = StringUtils.digest(authKey);
            if (shortAuthKey.length() > 24) {
                return shortAuthKey.substring(8, 24);
            } else {
                return "";
            }
        }

        public void setAuthKey(String authKey) {
            this.authKey = authKey;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }
    }


    public static class Segment {
        public int index;
        public byte[] data;
    }

    /**
     * Length of the whole reassembled buffer. It stays 0 until a segment with index 0 arrives, and
     * isComplete reports false until then.
     */
    public int totalLength;

    /**
     * Accepted segments in arrival order, with at most one per index.
     */
    public List<Segment> segments = new ArrayList<>();

    /**
     * Expects a packet laid out as [index, dataLength, dataLength data bytes, checksum]. Packets
     * that are null, shorter than 2 bytes or too short for their declared data are dropped without
     * notice.
     */
    public void addSegment(byte[] packet) {
        if (packet == null || packet.length < 2) {
            return;
        }
        int index = packet[0] & 0xff;
        int dataLength = packet[1] & 0xff;
        if (packet.length < 2 + dataLength + 1) {
            return;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(packet, 2, data, 0, dataLength);
        Segment segment = new Segment();
        segment.data = data;
        segment.index = index;
        // The first data byte of segment 0 is also byte 0 of the assembled buffer, so the
        // reassembled data carries its own total length.
        if (index == 0) {
            totalLength = packet[2] & 0xff;
        }

        // For example, {0x00, 0x02, 0x05, 0x01, 0x08} passes because 0+2+5+1 = 8. A packet with a
        // bad checksum is ignored, and a second packet with an index already stored is ignored as
        // well.
        byte checksum = calculateChecksum(packet, 2 + dataLength);

        if (checksum == packet[2 + dataLength]) {
            for (Segment existing : segments) {
                if (existing.index == index) {
                    return;
                }
            }
            segments.add(segment);
        }
    }

    /**
     * Sums the signed bytes before the checksum position and keeps only the low 8 bits.
     */
    private byte calculateChecksum(byte[] packet, int packetLength) {
        int checksum = 0;
        for (int i = 0; i < packetLength; i++) {
            checksum += packet[i];
        }
        return (byte) (checksum & 0xff);
    }

    /**
     * Each segment with a numbered index is copied to offset index*7. Returns null when segments
     * are missing or when any segment would fall outside totalLength.
     */
    private byte[] assembleData() {
        if (!isComplete()) {
            MeshLogger.logDebug(TAG, "valiadate data failure " + segments.size());
            return null;
        }
        byte[] finalData = new byte[totalLength];
        for (Segment segment : segments) {
            // Index 0xff marks the last segment
            if (segment.index == 0xff) {
                // Maps the 0xff marker to the last slot, ceil(totalLength/7)-1. For example, with
                // totalLength 20: 20/7 = 2, the remainder 6 raises it to 3, and the decrement
                // gives index 2 at offset 14. The index is rewritten in place, so a later call
                // treats the segment as index 2.
                segment.index = totalLength / 7;
                if (totalLength % 7 != 0) {
                    segment.index++;
                }
                segment.index--;
            }
            int offset = segment.index * 7;
            if (offset < 0 || offset + segment.data.length > finalData.length) {
                MeshLogger.logDebug(TAG, "segment out of range " + segment.index);
                return null;
            }
            System.arraycopy(segment.data, 0, finalData, offset, segment.data.length);
        }
        return finalData;
    }

    /**
     * With totalLength 20 this needs exactly 3 segments. It counts segments and does not check
     * which indexes they have.
     */
    private boolean isComplete() {
        if (totalLength == 0) {
            return false;
        }
        int segmentCount = (totalLength / 7) + (totalLength % 7 == 0 ? 0 : 1);
        return segments.size() == segmentCount;
    }

    /**
     * Buffer layout: byte 0 is the total length, byte 1 is the auth key length n, bytes 2 to n+1
     * hold the key, byte n+2 holds the name length, and the name starts at n+3.
     */
    public AuthKeyInfo parseAuthKey() {
        byte[] finalData = assembleData();
        if (finalData == null) {
            return null;
        }
        MeshLogger.logError(TAG, "data length:" + finalData.length);
        if (finalData.length < 2) {
            return null;
        }
        AuthKeyInfo info = new AuthKeyInfo();
        int authKeyLength = finalData[1] & 0xff;
        int totalLength = finalData[0] & 0xff;
        if (finalData.length < 1 + authKeyLength + 2) {
            return null;
        }
        // This byte is read signed, so a value of 0x80 or above is negative and causes the check
        // below to return null.
        int deviceNameLength =  finalData[1 + authKeyLength + 1];
        // This room for the name is taken from the total-length byte rather than from the array
        // size. It sizes deviceNameBytes, while only deviceNameLength bytes are copied into it.
        int deviceNameSize = totalLength - authKeyLength - 2 - 1;
        if (deviceNameLength < 0 || deviceNameSize < deviceNameLength
                || 1 + authKeyLength + 2 + deviceNameLength > finalData.length) {
            return null;
        }

        byte[] authKeyBytes = new byte[authKeyLength];
        byte[] deviceNameBytes = new byte[deviceNameSize];

        System.arraycopy(finalData, 2, authKeyBytes, 0, authKeyLength);

        System.arraycopy(finalData, 1 + authKeyLength + 2, deviceNameBytes, 0, deviceNameLength);
        String authKey;
        MeshLogger.logError(TAG, "authkey length:" + authKeyBytes.length);

        try {
            authKey = new String(authKeyBytes, "US-ASCII");
            info.setAuthKey(authKey);
            String deviceName = new String(deviceNameBytes, "US-ASCII");
            info.setDeviceName(deviceName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return info;
    }
}
