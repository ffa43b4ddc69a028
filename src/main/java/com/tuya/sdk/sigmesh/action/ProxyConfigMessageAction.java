package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

/**
 * The class handles the proxy configuration messages, and sends them to the connected mesh node.
 */
public abstract  class ProxyConfigMessageAction extends ProxyCommandAction {

    public ProxyConfigMessageAction() {
    }

    /**
     * The function send messages to sigmesh device.
     *
     * @param mac           设备mac地址.
     * @param meshTransport MeshTransport
     * @param src           源地址
     * @param dst           目的地址
     * @param action        回调
     */
    public void executeSend(String mac, MeshTransport meshTransport, byte[] src, byte[] dst, BlueMeshAction.IAction action) {
        // These fields are set before assembling. If assembleMessageParameters throws, they are
        // already overwritten but no message is created or sent.
        this.mMac = mac;
        this.mMeshTransport = meshTransport;
        this.mAction = action;

        // The subclass supplies the opcode and parameters, and the transport wraps them with src
        // and dst into mMessage before send() runs.
        byte[] param = assembleMessageParameters();
        this.mMessage = mMeshTransport
                .createProxyConfigurationMessage(src, dst, getOpCode(), param);
        send();
    }
    /**
     * Assembles the message parameters to create a proxy configuration message
     *
     * @return byte[] should return the message parameters of this method
     */
    public abstract byte[] assembleMessageParameters();

    /**
     * The function returns the opcode of this configuration message.
     *
     * @return returns this message opcode.
     */
    public abstract int getOpCode();
}
