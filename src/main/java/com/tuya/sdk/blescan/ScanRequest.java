/*
 * Mutable settings object that the nested Builder fills field by field. build() returns the very
 * instance it has been filling, so Builder calls made afterwards still change that request. Only
 * the duration can also be changed through a setter on the request itself.
 */
package com.tuya.sdk.blescan;

/**
 * One client of the shared LE scan: how long it lasts (ms), whom to tell and what it wants to see.
 */
public class ScanRequest {
    private FilterTypeEnum type;
    /**
     * A duration of 0 or less makes TuyaBleScanner schedule no end, so the request runs until it
     * is removed.
     */
    private long duration;
    private String tag;
    private LeScanResponse response;
    private ScanFilter scanFilter;

    public FilterTypeEnum getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTag() {
        return tag;
    }

    public LeScanResponse getResponse() {
        return response;
    }

    public ScanFilter getScanFilter() {
        return scanFilter;
    }

    public static class Builder {
        /**
         * The one request every setter writes into and build() returns.
         */
        private final ScanRequest request = new ScanRequest();

        public Builder setType(FilterTypeEnum type) {
            request.type = type;
            return this;
        }

        public Builder setDuration(long duration) {
            request.duration = duration;
            return this;
        }

        public Builder setTag(String tag) {
            request.tag = tag;
            return this;
        }

        public Builder setResponse(LeScanResponse response) {
            request.response = response;
            return this;
        }

        public Builder setScanFilter(ScanFilter filter) {
            request.scanFilter = filter;
            return this;
        }

        public ScanRequest build() {
            // No copy is made; ScanRequest keeps Object's equals, so TuyaBleScanner's duplicate
            // check treats two build() results of the same Builder as one request.
            return request;
        }
    }
}
