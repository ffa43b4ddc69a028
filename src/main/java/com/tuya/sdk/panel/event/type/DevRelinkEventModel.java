package com.tuya.sdk.panel.event.type;

/**
 * A device that joined the network again.
 */
public class DevRelinkEventModel {
    private final String devId;

    /**
     * The id is kept as given and is not checked for null.
     */
    public DevRelinkEventModel(String devId) {
        this.devId = devId;
    }

    public String getDevId() {
        return devId;
    }
}
