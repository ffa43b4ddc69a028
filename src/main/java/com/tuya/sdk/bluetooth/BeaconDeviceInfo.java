package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

// ============================================================
//  TYBeaconDeviceInfo
// ============================================================

/**
 * Beacon device info aggregated from one or more
 * {@link BeaconRecvMessage} frames (up to 3 packets).
 */
public class BeaconDeviceInfo {

    public int pv;
    public String mac;
    /**
     * Indexed by packet sequence number 0 to 2; a slot stays null until that packet arrives.
     */
    public final String[] data = new String[3]; // pack0, pack1, pack2 hex

    /** @return protocol version */
    public int getProtocolVersion() { return pv; }

    /** @return MAC address */
    public String getMac() { return mac; }

    /** @return packet data as JSON array of hex strings */
    public String toJsonString() { return JSON.toJSONString(data); }

    /** @return true only when all 3 packets have been received */
    public boolean isDataComplete() {
        // All three slots must be non-empty before the aggregate is usable; one missing packet
        // leaves it incomplete.
        return !TextUtils.isEmpty(data[0])
                && !TextUtils.isEmpty(data[1])
                && !TextUtils.isEmpty(data[2]);
    }

    /** @param mac MAC address */
    public void setMac(String mac) { this.mac = mac; }

    /** Update from a parsed packet. */
    public void updateFromPacket(BeaconRecvMessage packet) {
        // Sequence numbers outside 0 to 2 are ignored, which keeps the array index in bounds.
        if (packet.getSn() < 0 || packet.getSn() > 2) {
            return;
        }

        String rawDataHex = packet.getRawHex();
        // Only 58-character hex payloads are accepted, that is 29 bytes; other lengths are dropped
        // without updating pv or mac.
        if (rawDataHex == null || rawDataHex.length() != 58) {
            return;
        }

        // Version and MAC come from whichever valid packet arrived last.
        this.pv = packet.getVersion();
        this.mac = packet.getMac();

        int sn = (int) packet.getSn();
        data[sn] = rawDataHex;
    }

    @Override
    public String toString() {
        return "TYBeaconDeviceInfo{" +
                "pv=" + pv +
                ", mac='" + mac + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
