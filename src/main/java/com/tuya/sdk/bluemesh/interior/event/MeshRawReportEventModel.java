/*
 * Pairs a mesh id with the bytes of one raw report; the array is kept by reference, so getRaw
 * returns the caller's own array.
 */
package com.tuya.sdk.bluemesh.interior.event;

/**
 * Raw bytes that a mesh reported.
 */
public class MeshRawReportEventModel {

    private final String meshId;
    private final byte[] raw;

    public MeshRawReportEventModel(String meshId, byte[] raw) {
        this.meshId = meshId;
        this.raw = raw;
    }

    public String getMeshId() {
        return meshId;
    }

    public byte[] getRaw() {
        return raw;
    }
}
