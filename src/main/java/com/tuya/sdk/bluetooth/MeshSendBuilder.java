/*
 * Gathers the name, payload, listener, retry count and timeout for a MeshSendTask. Setters return
 * this for chaining, and build() passes the builder to the MeshSendTask constructor. setPayload
 * and getPayload both copy, so the builder never shares an array with the caller through them.
 */
package com.tuya.sdk.bluetooth;

public class MeshSendBuilder {

    public MeshSendTask.Listener listener;
    public byte[] payload;
    public String name;
    public int retries;

    public int timeout;

    public String getName() {
        return name;
    }

    public MeshSendBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public byte[] getPayload() {
        if (payload != null) {
            return payload.clone();
        }
        return null;
    }

    /**
     * Null clears the payload instead of throwing.
     */
    public MeshSendBuilder setPayload(byte[] payload) {
        if (payload != null) {
            this.payload = payload.clone();
        } else {
            this.payload = null;
        }
        return this;
    }

    public MeshSendTask.Listener getListener() {
        return listener;
    }

    public MeshSendBuilder setListener(MeshSendTask.Listener listener) {
        this.listener = listener;
        return this;
    }

    public int getRetries() {
        return retries;
    }

    public MeshSendBuilder setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public MeshSendTask build() {
        return new MeshSendTask(this);
    }

    public int getTimeout() {
        return timeout;
    }

    public MeshSendBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
