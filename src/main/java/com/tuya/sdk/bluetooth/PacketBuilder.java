/*
 * Fluent holder for the fields of a Packet: setters return the builder, and build() hands the
 * builder to the Packet constructor. WifiInfoAction uses it once per chunk and passes the device
 * name through setSsid, together with address, opcode, mesh key, encryption flag and vendor id.
 */
package com.tuya.sdk.bluetooth;

public class PacketBuilder {

    public String   ssid;
    public byte[]   key;
    public boolean  encrypted;
    public byte     opcode;
    public int      address;
    public byte[]   payload;
    public int      vendorId;
    public MeshCommand.Callback callback;

    public String getSsid() {
        return ssid;
    }

    public PacketBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    /**
     * Key and payload are copied in both directions, with null kept as null, so a caller that
     * changes its array afterwards does not alter the builder.
     */
    public byte[] getKey() {
        return key == null ? null : key.clone();
    }

    public PacketBuilder setKey(byte[] key) {
        this.key = key == null ? null : key.clone();
        return this;
    }


    public MeshCommand.Callback getCallback() {
        return callback;
    }

    /**
     * Kept as given; in WifiInfoAction this callback schedules the next chunk or reports the
     * failure.
     */
    public PacketBuilder setCallback(MeshCommand.Callback callback) {
        this.callback = callback;
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public PacketBuilder setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public byte getOpcode() {
        return opcode;
    }

    public PacketBuilder setOpcode(byte opcode) {
        this.opcode = opcode;
        return this;
    }

    public int getAddress() {
        return address;
    }

    public PacketBuilder setAddress(int address) {
        this.address = address;
        return this;
    }

    public byte[] getPayload() {
        return payload == null ? null : payload.clone();
    }

    public PacketBuilder setPayload(byte[] payload) {
        this.payload = payload == null ? null : payload.clone();
        return this;
    }

    public Packet build() {
        return new Packet(this);
    }


    public int getVendorId() {
        return vendorId;
    }

    public PacketBuilder setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }
}
