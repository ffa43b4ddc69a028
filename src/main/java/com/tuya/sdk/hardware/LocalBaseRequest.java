package com.tuya.sdk.hardware;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * A local request for the command that the builder describes; secret is the device's local key
 * from the device cache, empty when the device is not cached.
 */
public abstract class LocalBaseRequest implements RequestSender {
    public final LocalCommandBuilder command;
    public final String secret;

    public LocalBaseRequest(LocalCommandBuilder builder) {
        this.command = builder;
        // The key is read once, at construction. A device cached after this request was built
        // leaves it with an empty secret.
        this.secret = localKeyOf(builder.getDevId());
    }

    /**
     * Tells the answers of one device's requests apart: the device id and the sequence number.
     */
    public String getRequestKey() {
        // Example: device "abc" with sequence 7 gives the key "abc:7".
        return command.getDevId() + ":" + command.getSequence();
    }

    private static String localKeyOf(String devId) {
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        // A missing device plugin or a null device id gives a null bean, which the next line turns
        // into the empty string.
        DeviceBean deviceBean = devicePlugin == null || devId == null ? null : devicePlugin.getDataInstance().getDeviceBean(devId);
        return deviceBean == null || deviceBean.localKey == null ? "" : deviceBean.localKey;
    }
}
