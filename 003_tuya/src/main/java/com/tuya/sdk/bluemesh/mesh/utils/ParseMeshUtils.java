package com.tuya.sdk.bluemesh.mesh.utils;

/**
 * Product categories of mesh devices.
 */
public class ParseMeshUtils {

    /** The main (first four-character) part of a device's category; a shorter one as it is. */
    public static String getDeviceMainVenderId(String vendorId) {
        if (vendorId == null || vendorId.length() <= 4) {
            return vendorId;
        }
        return vendorId.substring(0, 4);
    }
}
