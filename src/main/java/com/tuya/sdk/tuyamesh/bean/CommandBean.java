package com.tuya.sdk.tuyamesh.bean;

import java.util.UUID;

/**
 * One GATT operation on a mesh node: the kind of operation, the service and characteristic, the
 * node's MAC and the bytes to write.
 */
public class CommandBean {

    public enum CommandType {
        READ, WRITE, WRITE_NO_RESPONSE, GROUP
    }

    public CommandType type;
    public UUID serviceUUID;
    public UUID characteristicUUID;
    public String macAddress;
    public byte[] data;

    public CommandBean() {
    }

    /**
     * Leaves macAddress null for the caller to set; data is stored as given, not copied.
     */
    public CommandBean(UUID serviceUUID, UUID characteristicUUID, CommandType type, byte[] data) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.type = type;
        this.data = data;
    }

    public static CommandBean newInstance() {
        return new CommandBean();
    }
}
