/*
 * Builds the provisioning PDU that carries the node's provisioner random and sends it as a
 * write-without-response command. execute stores the node, builds the PDU with two fixed header
 * bytes followed by the random, wraps it via createMeshCommand and hands it to sendWithMtu with
 * the MTU from SigMeshLocalManager. The callback given at construction is passed along with each
 * send.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

import java.nio.ByteBuffer;

/***
 * Sends the provisioner random value to the remote node.
 **/
public class ProvisioningRandomConfirmAction extends MeshPduSender {
    public static final String TAG = "ProvisioningRandomConfirmAction";
    public UnprovisionedMeshNode meshNode;
    public String actionName;
    public MeshCallbacks.SendCallback provisioningConfig;

    public ProvisioningRandomConfirmAction(String actionName, MeshCallbacks.SendCallback provisioningConfig) {
        this.actionName = actionName;
        this.provisioningConfig = provisioningConfig;
    }

    /**
     * Reads meshNode, so execute must set the node before calling this. For example, a 16-byte
     * random gives an 18-byte PDU.
     */
    private byte[] buildPdu() {
        byte[] provisionerRandom = meshNode.getProvisionerRandom();
        ByteBuffer buffer = ByteBuffer.allocate(2 + provisionerRandom.length);
        byte[] header = {3, 6};
        buffer.put(header);
        buffer.put(provisionerRandom);

        final byte[] pdu = buffer.array();
        MeshLogger.logDebug(TAG, "Provisioner random PDU: " + ByteUtils7.bytesToHex(pdu, false));
        return pdu;
    }

    /**
     * Replaces the stored node on each call, so one instance can be reused for several nodes.
     */
    public void execute(UnprovisionedMeshNode meshNode) {
        this.meshNode = meshNode;
        final byte[] pdu = buildPdu();
        CommandBean command = createMeshCommand(actionName, pdu, CommandBean.CommandType.WRITE_NO_RESPONSE);
        sendWithMtu(command, SigMeshLocalManager.getInstance().getMtu(), provisioningConfig);
    }
}
