package com.tuya.sdk.ble.core.packet.bean;

/**
 * Reply to the OTA file information (code 13): type(1), state(1, 0 = accepted), bytes the device
 * already holds(4, big-endian) and their CRC32(4, big-endian).
 */
public class OTAFileRep extends Reps {
    public int type;
    public int state;
    public int alreadyLength;
    public int alreadyCRC32;

    @Override
    public void parseRep(byte[] data) {
        try {
            type = data[0] & 0xff;
            // Only types 0 and 1 are read; any other type leaves success false and the fields at
            // their defaults.
            if (type == 0 || type == 1) {
                state = data[1] & 0xff;
                alreadyLength = int32(data, 2);
                alreadyCRC32 = int32(data, 6);
                success = true;
            }
        } catch (Exception e) {
            // A payload under ten bytes throws before success is set, so the reply reads as
            // unsuccessful.
            e.printStackTrace();
        }
    }

    private static int int32(byte[] b, int off) {
        // Big-endian: bytes 00 01 00 00 give 65536.
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }
}
