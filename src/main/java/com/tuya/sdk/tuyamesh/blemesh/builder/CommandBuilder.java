/*
 * Collects the parameters of one mesh command through chained setters, each of which returns the
 * same builder. build() then passes the builder itself to the CommandAction constructor. Nothing
 * is validated here, so any field never set reaches the action as a Java default: null references,
 * false, and zero for opcode, mesh address and vendor id. The two byte arrays are copied when
 * stored and copied again when read, so neither the caller's array nor an array handed out later
 * can change what the builder holds.
 */
package com.tuya.sdk.tuyamesh.blemesh.builder;

import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.blemesh.action.CommandAction;

public class CommandBuilder {

    private String macAddress;
    private byte[] sessionKey;
    /**
     * Kept by reference, not copied, so the same callback object is shared with the caller.
     */
    private BlueMeshAction.IAction commandAction;
    private boolean noResponse;
    private byte opcode;
    private int meshAddress;
    private byte[] params;
    private int vendorId;

    public String getMacAddress() {
        return macAddress;
    }

    public CommandBuilder setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    public byte[] getSessionKey() {
        if (sessionKey != null) {
            return sessionKey.clone();
        }
        return null;
    }

    /**
     * A null key is stored as null and read back as null; any other array is held only as a
     * private copy.
     */
    public CommandBuilder setSessionKey(byte[] sessionKey) {
        if (sessionKey != null) {
            this.sessionKey = sessionKey.clone();
        } else {
            this.sessionKey = null;
        }
        return this;
    }

    public BlueMeshAction.IAction getCommandAction() {
        return commandAction;
    }

    public CommandBuilder setCommandAction(BlueMeshAction.IAction commandAction) {
        this.commandAction = commandAction;
        return this;
    }

    public boolean isNoResponse() {
        return noResponse;
    }

    public CommandBuilder setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
        return this;
    }

    public byte getOpcode() {
        return opcode;
    }

    public CommandBuilder setOpcode(byte opcode) {
        this.opcode = opcode;
        return this;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public CommandBuilder setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
        return this;
    }

    public byte[] getParams() {
        if (params != null) {
            return params.clone();
        }
        return null;
    }

    public CommandBuilder setParams(byte[] params) {
        if (params != null) {
            this.params = params.clone();
        } else {
            this.params = null;
        }
        return this;
    }

    /**
     * Each call makes a new CommandAction and hands it this builder rather than a snapshot of its
     * fields.
     */
    public CommandAction build() {
        return new CommandAction(this);
    }

    public int getVendorId() {
        return vendorId;
    }

    public CommandBuilder setVendorId(int vendorId) {
        this.vendorId = vendorId;
        return this;
    }
}
