/*
 * Connection settings fixed at build time: retry counts and time-outs for connecting and for
 * service discovery, an auto-connect flag, and per-attempt connect time-outs. The nested Builder
 * starts with a connect time-out of 10000, a discovery time-out of 5000 and zero retries; build()
 * hands its fields to the package-private constructor. The per-attempt table is passed by
 * reference, not copied, so a setConnectTimeoutTimes call on the same Builder after build() also
 * changes the options already built.
 */
package com.tuya.sdk.blelib.connect.options;

import android.util.SparseIntArray;

public class BleConnectOptions {
    private final int connectRetry;
    private final int connectTimeout;
    private final int serviceDiscoverRetry;
    private final int serviceDiscoverTimeout;
    /**
     * Maps attempt number to time-out; attempts with no entry fall back to connectTimeout.
     */
    private final SparseIntArray connectTimeoutTimes;
    private final boolean autoConnect;

    BleConnectOptions(Builder builder) {
        connectRetry = builder.connectRetry;
        connectTimeout = builder.connectTimeout;
        serviceDiscoverRetry = builder.serviceDiscoverRetry;
        serviceDiscoverTimeout = builder.serviceDiscoverTimeout;
        connectTimeoutTimes = builder.connectTimeoutTimes;
        autoConnect = builder.autoConnect;
    }

    /** The time-out of the given attempt (1 is the first), or the common one if none is set for it. */
    public int getConnectTimeout(int attempt) {
        // Example: with the default 10000 and setConnectTimeoutTimes(2, 15000), attempt 2 gives
        // 15000 and attempts 1 and 3 give 10000.
        return connectTimeoutTimes.get(attempt, connectTimeout);
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public int getConnectRetry() {
        return connectRetry;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getServiceDiscoverRetry() {
        return serviceDiscoverRetry;
    }

    public int getServiceDiscoverTimeout() {
        return serviceDiscoverTimeout;
    }

    public static class Builder {
        /**
         * Starts at 0, so by default there is no retry.
         */
        private int connectRetry;
        private int connectTimeout = 10000;
        private int serviceDiscoverRetry;
        private int serviceDiscoverTimeout = 5000;
        private final SparseIntArray connectTimeoutTimes = new SparseIntArray();
        private boolean autoConnect;

        public Builder setConnectTimeoutTimes(int attempt, int timeout) {
            // A second call for the same attempt replaces the earlier time-out.
            connectTimeoutTimes.put(attempt, timeout);
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setConnectRetry(int retry) {
            connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            connectTimeout = timeout;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            serviceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            serviceDiscoverTimeout = timeout;
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
