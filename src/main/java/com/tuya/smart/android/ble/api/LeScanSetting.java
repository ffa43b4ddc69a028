/*
 * Carries an LE scan's timeout, the scan types to look for and whether repeats are filtered. Only
 * Builder, or other code in this package, can create one, because the constructor is
 * package-private.
 */
package com.tuya.smart.android.ble.api;

import java.util.ArrayList;
import java.util.List;

public class LeScanSetting {
    private final long timeout;
    private final List<ScanType> scanTypeList;
    private final boolean repeatFilter;

    LeScanSetting(Builder builder) {
        timeout = builder.timeout;
        // Takes the builder's list reference, not a copy, so types added to the builder after
        // build also appear in every setting already built from it.
        scanTypeList = builder.scanTypeList;
        repeatFilter = builder.repeatFilter;
    }

    public long getTimeout() {
        return timeout;
    }

    public List<ScanType> getScanTypeList() {
        return scanTypeList;
    }

    public boolean isRepeatFilter() {
        return repeatFilter;
    }

    public static class Builder {
        private long timeout;
        private final List<ScanType> scanTypeList = new ArrayList<>();
        /**
         * Defaults when a setter is never called: timeout 0, no scan types, and repeat filtering
         * on.
         */
        private boolean repeatFilter = true;

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder addScanType(ScanType type) {
            scanTypeList.add(type);
            return this;
        }

        public Builder setRepeatFilter(boolean repeatFilter) {
            this.repeatFilter = repeatFilter;
            return this;
        }

        public LeScanSetting build() {
            return new LeScanSetting(this);
        }
    }
}
