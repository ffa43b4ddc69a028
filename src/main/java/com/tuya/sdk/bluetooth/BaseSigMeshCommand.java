/*
 * Base class for vendor mesh commands, each holding a vendor id, timeout, command id, response id
 * and payload. configure drives a send: it parses the hex unicast address, stores the context and
 * callback, calls buildPayload, passes the result with both keys to the context's createMessage,
 * then calls sendMessage. Subclasses override buildPayload to produce their own bytes, and each
 * override also sets addressKey from unicastAddress. buildPayload therefore depends on configure
 * having set unicastAddress first.
 */
package com.tuya.sdk.bluetooth;

import androidx.annotation.NonNull;

import com.tuya.sdk.sigmesh.util.SecureUtils;

public class BaseSigMeshCommand extends ProxyCommandAction {

    public static final String TAG = "o00o0oO0";
    public static final int version = 0x04;
    public final int vendorId;
    public final int timeoutMs;
    public final int commandId;
    public final int responseId;
    public byte[] payload;
    /** The application key bytes, from configure's hex string. */
    public byte[] unicastAddress;
    /** The application key's identifier (k4), set by buildPayload. */
    public int addressKey;
    /** akf: vendor messages go with the application key. */
    public int meshParams = 1;
    /** aszmic. */
    public int meshExtras;


    public BaseSigMeshCommand(int vendorId, int timeoutMs, int commandId, int responseId, @NonNull byte[] payload) {
        this.vendorId = vendorId;
        this.timeoutMs = timeoutMs;
        this.commandId = commandId;
        this.responseId = responseId;
        this.payload = payload;
    }

    public int getCommandId() {
        return commandId;
    }

    public int getResponseId() {
        return responseId;
    }

    public byte[] buildPayload() {
        // unicastAddress is only assigned in configure, so this must run after that assignment.
        addressKey = SecureUtils.deriveAddressKey(unicastAddress);
        return payload;
    }

    public void configure(String mccId, String unicastAddrHex, MeshMessageContext MeshMessageContext2, byte[] networkKey, byte[] appKey, MeshCallbacks.SendCallback SendCallback2) {
        this.macAddress = mccId;
        unicastAddress = ByteUtils7.hexToBytes(unicastAddrHex);
        pduBuilder = MeshMessageContext2;
        callback = SendCallback2;

        // Must follow the unicastAddress assignment, because buildPayload derives addressKey from
        // it. createMessage below then reads both addressKey and these returned bytes.
        byte[] payload60 = buildPayload();
        message = pduBuilder.createMessage(vendorId, networkKey, appKey, unicastAddress, meshParams, addressKey, meshExtras, getCommandId(), payload60);
        sendMessage();
    }

    public final int getTimeoutMs() {
        return timeoutMs;
    }

    public int getVendorId() {
        return vendorId;
    }

}
