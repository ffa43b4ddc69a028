/*
 * Holds the identifiers and key passed to a pairing call, plus an autoConnect flag that defaults
 * to false; toString prints every field except autoConnect.
 */
package com.tuya.sdk.bluetooth;

public class PairParam {
    public String uuid;
    public String loginKey;
    public String devId;
    public boolean autoConnect = false;

    @Override
    public String toString() {
        return "PairParam{" +
                "uuid='" + uuid + '\'' +
                ", loginKey='" + loginKey + '\'' +
                ", devId='" + devId + '\'' +
                '}';
    }
}
