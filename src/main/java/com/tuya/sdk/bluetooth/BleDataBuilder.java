/*
 * Collects the settings for one mesh command through chained setters, each of which returns this
 * builder; build() then passes the builder to the MeshCommand constructor. The payload and key
 * arrays are cloned when set and again when read through the accessors, so later edits to a
 * caller's array do not change the stored one.
 */
package com.tuya.sdk.bluetooth;

public class    BleDataBuilder {
    public String label;
    public byte[] payload;
    public MeshCallbacks.SendCallback target;
    public boolean enabled;
    public byte code;
    public int index;
    public byte[] key;
    public int length;


    public String getLabel() {
        return label;
    }

    public BleDataBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public byte[] getPayload() {
        return payload != null ? payload.clone() : null;
    }

    public BleDataBuilder setPayload(byte[] payload) {
        // Cloning gives the builder its own copy, and a null payload stays null instead of
        // throwing.
        this.payload = payload != null ? payload.clone() : (byte[]) null;
        return this;
    }

    public MeshCallbacks.SendCallback getTarget() {
        return target;
    }

    public BleDataBuilder setTarget(MeshCallbacks.SendCallback target) {
        this.target = target;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BleDataBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public byte getCode() {
        return code;
    }

    public BleDataBuilder setCode(byte code) {
        this.code = code;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public BleDataBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    public byte[] getKey() {
        return key != null ? key.clone() : null;
    }

    public BleDataBuilder setKey(byte[] key) {
        // The key is copied the same way as the payload, and null is kept as null.
        this.key = key != null ? key.clone() : (byte[]) null;
        return this;
    }

    /**
     * Passes this builder itself to the constructor, so setters called after build() still change
     * the same object.
     */
    public MeshCommand build() {
        return new MeshCommand(this);
    }

    public int getLength() {
        return length;
    }

    /**
     * Stored exactly as given, with no link to the payload array's size, so both must be set if
     * they are meant to agree.
     */
    public BleDataBuilder setLength(int length) {
        this.length = length;
        return this;
    }
}
