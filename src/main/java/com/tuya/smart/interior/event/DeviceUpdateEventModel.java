package com.tuya.smart.interior.event;

/**
 * Event bus model: a device was added to a home (mode 0) or otherwise changed there.
 */
public class DeviceUpdateEventModel {
    /**
     * Stores the homeId constructor argument; getMeshId returns it as text, so 42 becomes "42".
     */
    private final long meshId;
    private final String devId;
    private final int mode;

    public DeviceUpdateEventModel(long homeId, String devId, int mode) {
        this.meshId = homeId;
        this.devId = devId;
        this.mode = mode;
    }

    public String getDevId() {
        return devId;
    }

    /**
     * The home's id, as text.
     */
    public String getMeshId() {
        return String.valueOf(meshId);
    }

    public int getMode() {
        // 0 when the device was added to the home.
        return mode;
    }
}
