package com.tuya.sdk.ble.core.packet.bean;

/**
 * Reply to an OTA start (code 12): type(1), state(1, 0 = upgrade allowed), OTA version(1),
 * current firmware version(3), packet limit(2, big-endian).
 */
public class OTAStartRep extends Reps {
    public int type;
    public boolean allowUpdate;
    public int otaVersion;
    public int maxLimit;

    @Override
    public void parseRep(byte[] data) {
        try {
            type = data[0] & 0xff;
            if (type == 0 || type == 1) {
                // State 0 allows the upgrade; every other value refuses it.
                allowUpdate = (data[1] & 0xff) == 0;
                otaVersion = data[2] & 0xff;
                // Bytes 3 to 5 (current firmware version) are skipped; bytes 0x02 0x00 at 6 and 7
                // give a limit of 512.
                maxLimit = (data[6] & 0xff) << 8 | (data[7] & 0xff);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
