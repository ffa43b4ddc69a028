/*
 * Chained builder for a request name, an int type and payload bytes; build hands the builder
 * itself to a new DefaultRequestExecutor.
 */
package com.tuya.sdk.hardware;

public class LocalRequestBuilder {
    public String name;
    public int type;
    public byte[] payload;


    public int getType() {
        return type;
    }

    public LocalRequestBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public LocalRequestBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array are visible through
     * getPayload.
     */
    public LocalRequestBuilder setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public RequestExecutor build() {
        return new DefaultRequestExecutor(this);
    }
}
