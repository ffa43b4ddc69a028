/*
 * Immutable device description holding uuid, mac, type, name and version, each exposed by a
 * getter.
 */
package com.tuya.sdk.bluetooth;

public class DeviceDetailEvent {


    public final String uuid;
    public final String mac;
    public final int type;
    public final String name;
    public final String version;


    /**
     * Arguments fill fields by position, not by parameter name: the first sets uuid, the second
     * mac, the third version, the fourth type and the fifth name.
     */
    public DeviceDetailEvent(String deviceId, String name, String version, int type, String always) {
        this.uuid = deviceId;
        this.mac = name;
        this.type = type;
        this.name = always;
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public String getVersion() {
        return version;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }


}
