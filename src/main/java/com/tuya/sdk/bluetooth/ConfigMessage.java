/*
 * Base for configuration messages: each subclass supplies the opcode, parameters and response
 * opcode, and buildFrom turns them into a Message through the message context and sends it. TTL,
 * flags and status are always zero, because those getters are final.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.Message;

public abstract class ConfigMessage extends ProxyCommandAction {

    public byte[] extra;

    public ConfigMessage(String destinationAddress, MeshCallbacks.SendCallback callback, MeshMessageContext pduBuilder) {
        super(destinationAddress, callback, pduBuilder);
    }

    public ConfigMessage() {
    }

    public final int getDefaultTtl() {
        return 0;
    }

    public final int getFlags() {
        return 0;
    }

    public final int getStatus() {
        return 0;
    }

    /**
     * Passes the inherited macAddress, pduBuilder and callback fields as they stand, so they must
     * be set before this is called.
     */
    public void build(byte[] src, byte[] iv, byte[] seq) {
        this.buildFrom(macAddress, pduBuilder, src, iv, seq, callback);
    }

    public void buildFrom(String macAddress,
                          MeshMessageContext pduBuilder,
                          byte[] src,
                          byte[] iv,
                          byte[] seq,
                          MeshCallbacks.SendCallback callback) {
        // The fields are assigned first because createMessage is called on this.pduBuilder, and
        // message must be set before sendMessage runs.
        this.macAddress = macAddress;
        this.pduBuilder = pduBuilder;
        this.callback = callback;

        // The sequence bytes are kept in extra, next to the built message.
        this.extra = seq;
        final Message tmpMessage = this.pduBuilder.createMessage(
                src,
                iv,
                seq,
                getDefaultTtl(),
                getFlags(),
                getStatus(),
                getOpcode(),
                getParameters());

        message = tmpMessage;
        sendMessage();
    }

    public abstract byte[] getParameters();

    public abstract int getOpcode();

    public abstract int getResponseOpcode();
}
