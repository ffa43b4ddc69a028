package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.connect.options.BleConnectOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * How a protocol delegate's link is made (built by its createConnectParams): the device, the
 * characteristics written to and notified from, who gets the notified data and the link's states.
 */
public class ChannelUuidPair {
    public String mac;
    /**
     * The lists keep the order of the builder's calls, and each call appends another entry.
     */
    public final List<ChannelUuidPairEntry> writeChannels = new ArrayList<>();
    public final List<ChannelUuidPairEntry> readChannels = new ArrayList<>();
    public ActivationCommands dataListener;
    public DeviceOperations statusListener;
    public long timeout;
    public BleConnectOptions channelConfig;
    /** Payload bytes per write; 0 keeps the default MTU. */
    public int packageSize;
    public int retries;

    public String getMac() {
        return mac;
    }

    public boolean isAutoConnect() {
        // With no options set, the link does not auto-connect.
        return channelConfig != null && channelConfig.isAutoConnect();
    }

    public long getConnectTimeout() {
        return timeout;
    }

    public List<ChannelUuidPairEntry> getReadChannels() {
        return readChannels;
    }

    public List<ChannelUuidPairEntry> getWriteChannels() {
        return writeChannels;
    }

    /**
     * A service and one of its characteristics; a required one must be found on the device.
     */
    public static class ChannelUuidPairEntry {
        public final UUID serviceUuid;
        public final UUID characteristicUuid;
        public final boolean required;

        public ChannelUuidPairEntry(UUID serviceUuid, UUID characteristicUuid) {
            // Entries made with two arguments are required.
            this(serviceUuid, characteristicUuid, true);
        }

        public ChannelUuidPairEntry(UUID serviceUuid, UUID characteristicUuid, boolean required) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.required = required;
        }
    }

    public static class ChannelConfigBuilder {
        /**
         * The builder fills this one instance, and build hands back the same object. Setters
         * called after build change the config already built.
         */
        private final ChannelUuidPair config = new ChannelUuidPair();

        public ChannelConfigBuilder setMac(String mac) {
            config.mac = mac;
            return this;
        }

        public ChannelConfigBuilder setWriteChannel(ChannelUuidPairEntry entry) {
            // Appends rather than replaces, so calling it twice gives two write channels.
            config.writeChannels.add(entry);
            return this;
        }

        public ChannelConfigBuilder setNotifyChannel(ChannelUuidPairEntry entry) {
            // Appends as well; each call adds one more notify channel.
            config.readChannels.add(entry);
            return this;
        }

        public ChannelConfigBuilder setDataListener(ActivationCommands dataListener) {
            config.dataListener = dataListener;
            return this;
        }

        public ChannelConfigBuilder setStatusListener(DeviceOperations statusListener) {
            config.statusListener = statusListener;
            return this;
        }

        /**
         * Unset, the timeout stays 0; the builder applies no default.
         */
        public ChannelConfigBuilder setTimeout(long timeout) {
            config.timeout = timeout;
            return this;
        }

        public ChannelConfigBuilder setChannelConfig(BleConnectOptions options) {
            config.channelConfig = options;
            return this;
        }

        public ChannelConfigBuilder setRetries(int retries) {
            // Unset, retries stays 0.
            config.retries = retries;
            return this;
        }

        public ChannelConfigBuilder setPackageSize(int packageSize) {
            config.packageSize = packageSize;
            return this;
        }

        public ChannelUuidPair build() {
            return config;
        }
    }
}
