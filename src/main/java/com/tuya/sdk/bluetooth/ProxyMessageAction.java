/*
 * Template for proxy messages: setup stores the target and callback, builds the message from the
 * subclass's PDU type and payload with the given keys, and then sends it at once.
 */
package com.tuya.sdk.bluetooth;

public abstract class ProxyMessageAction extends ProxyCommandAction {

    public void setup(String macAddress, MeshMessageContext pduBuilder, byte[] netKey, byte[] appKey, SendCallback callback) {
        this.macAddress = macAddress;
        this.pduBuilder = pduBuilder;
        this.callback = callback;
        // If the subclass throws here, as an empty address list does, nothing is built or sent.
        byte[] nonce = getNonce();
        message = pduBuilder.buildMessage(
                netKey,
                appKey,
                getPduType(),
                nonce
        );
        sendMessage();
    }

    public abstract byte[] getNonce();

    public abstract int getPduType();

}
