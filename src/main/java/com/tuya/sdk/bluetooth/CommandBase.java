/*
 * Base for mesh model commands: it holds addressing fields and a key decoded from hex, and its
 * initialize builds one message and sends it. Subclasses supply the opcode, the response opcode
 * and encode(), which returns the parameter bytes. The subclasses shown also set sourceAddress
 * inside encode, deriving it from keyBytes. So initialize must store keyBytes before encode runs,
 * and encode must run before sourceAddress goes to the builder.
 */
package com.tuya.sdk.bluetooth;

public abstract class CommandBase extends ProxyCommandAction {

    public byte[] keyBytes;
    public int sourceAddress;
    public int ttl;
    public int destinationAddress;
    public int appKeyIndex;

    public CommandBase(String macAddress,
                       String key,
                       MeshCallbacks.SendCallback callback,
                       MeshMessageContext messageContext) {
        super(macAddress, callback, messageContext);
        // Defaults are TTL 1 and source, destination and app key index 0. Subclasses that derive
        // sourceAddress in encode overwrite the source value.
        this.sourceAddress = 0x0000;
        this.ttl = 0x0001;
        this.destinationAddress = 0x0000;
        this.appKeyIndex = 0x0000;

        this.keyBytes = ByteUtils7.hexToBytes(key);
    }

    /**
     * Leaves macAddress, keyBytes and callback unset; initialize supplies them before encoding.
     */
    public CommandBase() {
        this.sourceAddress = 0x0000;
        this.ttl = 0x0001;
        this.destinationAddress = 0x0000;
        this.appKeyIndex = 0x0000;
    }

    public abstract int getOpcode();

    public abstract int getResponseOpcode();

    public int getAppKeyIndex() {
        return appKeyIndex;
    }

    public void setAppKeyIndex(int appKeyIndex) {
        this.appKeyIndex = appKeyIndex;
    }

    public final int getTtl() {
        return ttl;
    }

    public final int getSourceAddress() {
        return sourceAddress;
    }

    public final int getDestinationAddress() {
        return destinationAddress;
    }

    public void initialize(String macAddress,
                           String key,
                           MeshMessageContext meshMessageContext,
                           byte[] applicationKey,
                           byte[] sequenceNumber,
                           MeshCallbacks.SendCallback callback) {
        this.macAddress = macAddress;
        // Assigned before encode() so that subclasses can derive sourceAddress from it.
        this.keyBytes = ByteUtils7.hexToBytes(key);
        this.pduBuilder = meshMessageContext;
        this.callback = callback;

        final byte[] parameters = encode();
        this.message = pduBuilder.build(
                applicationKey,
                sequenceNumber,
                keyBytes,
                ttl,
                sourceAddress,
                destinationAddress,
                getOpcode(),
                parameters
        );
        sendMessage();
    }

    public abstract byte[] encode();
}
