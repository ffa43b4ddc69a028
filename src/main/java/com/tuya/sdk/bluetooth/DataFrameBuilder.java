/*
 * Fluent holder for the settings of a DataFrame: each setter stores one value and returns the
 * builder for chaining, and build() hands the builder itself to the DataFrame constructor. Only
 * the content array is copied, both when stored and when read, so later changes to the caller's
 * array do not show up in the builder.
 */
package com.tuya.sdk.bluetooth;

public class DataFrameBuilder {

    public String                       label;
    public byte[]                       content;
    public boolean                      enabled;
    public int                          retryCount;
    public int                          timeout;
    public int                          maxSize;

    public String getLabel() {
        return label;
    }

    public DataFrameBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * A null content stays null in both directions instead of failing.
     */
    public byte[] getContent() {
        return content == null ? null : content.clone();
    }

    public DataFrameBuilder setContent(byte[] payload) {
        this.content = payload == null ? null : payload.clone();
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public DataFrameBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public DataFrameBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public DataFrame build() {
        return new DataFrame(this);
    }

    public int getTimeout() {
        return timeout;
    }

    public DataFrameBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public DataFrameBuilder setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }
}
