/*
 * Collects the label, data, success flag, status, retry count and timeout for a reply through
 * chained setters, and build() turns them into a ControlFrame by passing this builder to its
 * constructor. Fields left unset stay at their defaults: null, false or zero.
 */
package com.tuya.sdk.bluetooth;

public class MeshReplyBuilder {

    public String label;
    public byte[] data;
    public boolean success;
    public int status;
    public int retryCount;

    public int timeout;

    public String getLabel() {
        return label;
    }

    public MeshReplyBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Returns a copy on each call, or null when no data was set.
     */
    public byte[] getData() {
        if (data != null) {
            return data.clone();
        }
        return null;
    }

    /**
     * Stores a copy so the caller can reuse its array; null is kept as null and does not throw.
     */
    public MeshReplyBuilder setData(byte[] data) {
        if (data != null) {
            this.data = data.clone();
        } else {
            this.data = null;
        }
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public MeshReplyBuilder setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public MeshReplyBuilder setStatus(int status) {
        this.status = status;
        return this;
    }

    public ControlFrame build() {
        return new ControlFrame(this);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public MeshReplyBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public MeshReplyBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
