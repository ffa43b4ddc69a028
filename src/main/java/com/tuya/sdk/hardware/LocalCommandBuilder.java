/*
 * Collects the fields of a local device command through chained setters that each return this
 * builder, and turns them into a RequestSender with build. Nothing is checked or required before
 * build, so unset strings stay null and unset numbers stay zero.
 */
package com.tuya.sdk.hardware;

public class LocalCommandBuilder {
    /**
     * Every field is public, so code can write a field directly and skip its setter with the same
     * effect.
     */
    public String devId;
    public int cmd;
    /**
     * Held as a plain Object, so any payload type is accepted here; the request that reads it
     * decides how it is handled.
     */
    public Object data;
    public String endpoint;
    public String version;
    public int priority;
    public int timeout;
    public int retries;//重试次数
    public long sequence;//序列号

    public int getCmd() {
        return cmd;
    }

    public LocalCommandBuilder setCmd(int cmd) {
        this.cmd = cmd;
        return this;
    }

    public String getDevId() {
        return devId;
    }

    public LocalCommandBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public Object getData() {
        return data;
    }

    public LocalCommandBuilder setData(Object data) {
        this.data = data;
        return this;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public LocalCommandBuilder setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public LocalCommandBuilder setVersion(String version) {
        this.version = version;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public LocalCommandBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public LocalCommandBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Hands this builder object itself to a new DefaultRequestSender on each call.
     */
    public RequestSender build() {
        return new DefaultRequestSender(this);
    }

    public int getRetries() {
        return retries;
    }

    public LocalCommandBuilder setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public long getSequence() {
        return sequence;
    }

    public LocalCommandBuilder setSequence(long sequence) {
        this.sequence = sequence;
        return this;
    }
}
