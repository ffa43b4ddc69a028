/*
 * Reads the fields of a Secure Network beacon straight out of its raw bytes on each call, and
 * parcels only those bytes.
 */
package com.tuya.sdk.sigmesh.bean;

import android.os.Parcel;

import com.tuya.smart.android.blemesh.bean.MeshBeacon;

/**
 * The Secure Network beacon (Mesh Profile 3.9.3): beacon type 1, flags, network id and IV index.
 */
public class SecureNetworkBeacon extends MeshBeacon {

    public SecureNetworkBeacon(byte[] beaconData) {
        super(beaconData);
    }

    public int getFlags() {
        // Byte 0 is the beacon type; these reads need at least 14 bytes: flags, eight network id
        // bytes, then four IV index bytes.
        return beaconData[1] & 0xFF;
    }

    public byte[] getNetworkId() {
        byte[] id = new byte[8];
        // A fresh copy, so callers can change it without touching the beacon.
        System.arraycopy(beaconData, 2, id, 0, 8);
        return id;
    }

    public int getIvIndex() {
        // Big-endian: bytes 00 00 00 05 give IV index 5.
        return ((beaconData[10] & 0xFF) << 24) | ((beaconData[11] & 0xFF) << 16)
                | ((beaconData[12] & 0xFF) << 8) | (beaconData[13] & 0xFF);
    }

    @Override
    public int getBeaconType() {
        return beaconType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(beaconData);
    }
}
