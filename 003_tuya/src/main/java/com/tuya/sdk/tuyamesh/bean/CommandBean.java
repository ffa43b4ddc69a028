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

    public static CommandBean newInstance() {
        return new CommandBean();
    }
}
