/*
 * Fluent holder for the fields of a Frame, such as mac, command byte, sequence, data, listener and
 * token. Setters return the builder for chaining, and build() hands the builder to the Frame
 * constructor. Byte arrays are copied when stored and when read, so the builder never shares an
 * array with its callers.
 */
package com.tuya.sdk.bluetooth;

public class FrameBuilder {

    public String         mac;
    public byte           command;
    public int            sequence;
    public byte[]         data;
    public boolean        ackRequired;
    public String         serviceId;
    public byte[]         extra;
    public Frame.Listener listener;
    public int            total;
    public String         token;

    public String getMac() {
        return mac;
    }

    public FrameBuilder setMac(String mac) {
        this.mac = mac;
        return this;
    }

    public String getServiceId() {
        return serviceId;
    }

    public FrameBuilder setServiceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public Frame.Listener getListener() {
        return listener;
    }

    public FrameBuilder setListener(Frame.Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Null data is kept as null, so callers may leave it unset.
     */
    public byte[] getData() {
        return data == null ? null : data.clone();
    }

    public FrameBuilder setData(byte[] data) {
        this.data = data == null ? null : data.clone();
        return this;
    }

    public boolean isAckRequired() {
        return ackRequired;
    }

    public FrameBuilder setAckRequired(boolean ackRequired) {
        this.ackRequired = ackRequired;
        return this;
    }

    public byte getCommand() {
        return command;
    }

    public FrameBuilder setCommand(byte command) {
        this.command = command;
        return this;
    }

    public int getSequence() {
        return sequence;
    }

    public FrameBuilder setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * Unlike setData, this copies without a null check, so passing null throws
     * NullPointerException, and getExtra throws too if extra was never set.
     */
    public FrameBuilder setExtra(byte[] extra) {
        this.extra = extra.clone();
        return this;
    }

    public Frame build() {
        return new Frame(this);
    }

    public int getTotal() {
        return total;
    }


    public FrameBuilder setTotal(int total) {
        this.total = total;
        return this;
    }

    public byte[] getExtra() {
        return extra.clone();
    }

    public String getToken() {
        return token;
    }

    public FrameBuilder setToken(String token) {
        this.token = token;
        return this;
    }

}
