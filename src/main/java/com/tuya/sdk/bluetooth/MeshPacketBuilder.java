/*
 * Holds the settings for one MeshPacket through chained setters, each of which stores a value and
 * returns the same builder. build() hands this builder to the MeshPacket constructor. The payload
 * and key arrays are copied when set and when read, so later changes to a caller's array do not
 * alter what the builder holds.
 */
package com.tuya.sdk.bluetooth;

public class MeshPacketBuilder {

    public String alias;
    public MeshPacket.Listener listener;
    /**
     * Public, so assigning the field directly skips the copy that setPayload makes.
     */
    public byte[] payload;
    public boolean encrypted;
    public byte command;
    public int sequence;
    public byte[] key;
    public String name;

    public int flags;
    public String uuid;

    public String getAlias() {
        return alias;
    }

    public MeshPacketBuilder setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public String getName() {
        return name;
    }

    public MeshPacketBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public MeshPacket.Listener getListener() {
        return listener;
    }

    public MeshPacketBuilder setListener(MeshPacket.Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns a fresh copy on each call, or null when no payload was set.
     */
    public byte[] getPayload() {
        if (payload != null) {
            return payload.clone();
        }
        return null;
    }

    /**
     * Null clears the payload instead of throwing.
     */
    public MeshPacketBuilder setPayload(byte[] payload) {
        if (payload != null) {
            this.payload = payload.clone();
        } else {
            this.payload = null;
        }
        return this;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public MeshPacketBuilder setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public byte getCommand() {
        return command;
    }

    public MeshPacketBuilder setCommand(byte command) {
        this.command = command;
        return this;
    }

    public int getSequence() {
        return sequence;
    }

    public MeshPacketBuilder setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * Unlike setPayload, a null key throws NullPointerException from clone().
     */
    public MeshPacketBuilder setKey(byte[] key) {
        this.key = key.clone();
        return this;
    }

    public MeshPacket build() {
        return new MeshPacket(this);
    }

    public int getFlags() {
        return flags;
    }

    public MeshPacketBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Throws NullPointerException if setKey was never called, because key starts as null.
     */
    public byte[] getKey() {
        return key.clone();
    }

    public String getUuid() {
        return uuid;
    }

    public MeshPacketBuilder setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}
