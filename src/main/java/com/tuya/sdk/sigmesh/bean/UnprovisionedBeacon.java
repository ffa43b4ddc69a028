/*
 * Reads the device UUID and OOB information of an Unprovisioned Device beacon once, in the
 * constructor, and parcels only the raw bytes.
 */
package com.tuya.sdk.sigmesh.bean;

import android.os.Parcel;

import com.tuya.smart.android.blemesh.bean.MeshBeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The Unprovisioned Device beacon (Mesh Profile 3.9.2): beacon type 0, the device UUID and its OOB
 * information.
 */
public class UnprovisionedBeacon extends MeshBeacon {

    private final UUID uuid;
    private final byte[] oobInformation = new byte[2];

    public UnprovisionedBeacon(byte[] beaconData) {
        super(beaconData);
        // Bytes 1 to 16 are the UUID, read as two big-endian longs; an array shorter than 17 bytes
        // makes wrap throw IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(beaconData, 1, 16);
        this.uuid = new UUID(buffer.getLong(), buffer.getLong());
        // Without the two OOB bytes the field stays two zero bytes.
        if (beaconData.length >= 19) {
            System.arraycopy(beaconData, 17, oobInformation, 0, 2);
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getOobInformation() {
        return oobInformation;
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
