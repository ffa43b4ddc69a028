/*
 * Base for parcelable mesh beacons that hold the given raw bytes, with the type read from their
 * first byte.
 */
package com.tuya.smart.android.blemesh.bean;

import android.os.Parcelable;

/**
 * Abstract class for mesh beacons.
 */
public abstract class MeshBeacon implements Parcelable {

    public static final String TAG = MeshBeacon.class.getSimpleName();


    public static final int MESH_BEACON = 0x2B;

    public final byte[] beaconData;
    public final int beaconType;

    public MeshBeacon(final byte[] beaconData) {
        if (beaconData != null) {
            this.beaconData = beaconData;
            // The byte is sign-extended, so values from 0x80 up give a negative type, and an empty
            // array throws here.
            this.beaconType = beaconData[0];
        } else {
            throw new IllegalArgumentException("Invalid beacon data");
        }
    }

    public abstract int getBeaconType();

}
