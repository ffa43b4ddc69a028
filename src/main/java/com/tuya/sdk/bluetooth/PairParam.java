/*
 * Mutable holder of pairing parameters: the uuid, devId, loginKey and beaconKey strings, the
 * needBeaconKey flag, and the reconnect and preConnect flags, which start false.
 */
package com.tuya.sdk.bluetooth;

public class PairParam {
    public String uuid;
    public String loginKey;
    public String devId;
    public String beaconKey;
    public boolean needBeaconKey;
    public boolean reconnect = false;
    public boolean preConnect = false;

    /**
     * Prints every field, both key strings included, and wraps each value, booleans too, in single
     * quotes.
     */
    @Override public String toString() {
        return "PairParam{" +
                "uuid='" + uuid + '\'' +
                ", loginKey='" + loginKey + '\'' +
                ", devId='" + devId + '\'' +
                ", beaconKey='" + beaconKey + '\'' +
                ", needBeaconKey='" + needBeaconKey + '\'' +
                ", reconnect='" + reconnect + '\'' +
                ", preConnect='" + preConnect + '\'' +
                '}';
    }
}
