/*
 * Sends the provisioner random PDU for a node being provisioned. randomConfirm() stores the node,
 * builds the PDU from the random that ProvisioningConfirmAction saved on that node, and sends it
 * as a write without response at the current MTU size. It therefore has to run after confirm() on
 * the same UnprovisionedMeshNode instance. Because every confirm() draws a new random, a second
 * confirm() before this step would replace the value being sent.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.MeshLog;

import java.nio.ByteBuffer;

public class ProvisioningRandomConfirmAction extends SigMeshAction {

    private static final String TAG = "ProvisioningRandomConfirmAction";
    private UnprovisionedMeshNode mUnprovisionedMeshNode;
    private BlueMeshAction.IAction mAction;
    private String mMac;

    public ProvisioningRandomConfirmAction(String mac, BlueMeshAction.IAction action) {
        mMac = mac;
        mAction = action;
    }

    public void randomConfirm(UnprovisionedMeshNode unprovisionedMeshNode) {
        mUnprovisionedMeshNode = unprovisionedMeshNode;
        byte[] provisionerRandomConfirmationPDU = createProvisionerRandomPDU();
        CommandBean randomCmd = getProvisioningCommand(mMac, provisionerRandomConfirmationPDU, CommandBean.CommandType.WRITE_NO_RESPONSE);
        sendPdu(randomCmd, SigMeshLocalManager.getInstance().getMtuSize(), mAction);
    }

    /**
     * Generates the provisioning random PDU carrying the provisioner random.
     *
     * @return pdu - Provisioning random pdu.
     */
    private byte[] createProvisionerRandomPDU() {
        // The random is read back rather than generated again, so it matches the value the
        // confirmation CMAC was computed over.
        final byte[] provisionerRandom = mUnprovisionedMeshNode.getProvisionerRandom();

        // The buffer holds two header bytes plus the random, so a 16-byte random gives an 18-byte
        // PDU.
        final ByteBuffer mByteBuffer = ByteBuffer.allocate(provisionerRandom.length + 2);
        // provisioning message prefix, random PDU type
        mByteBuffer.put(new byte[]{3, 6});
        mByteBuffer.put(provisionerRandom);
        final byte[] data = mByteBuffer.array();
        MeshLog.d(TAG, "Provisioner random PDU: " + SigMeshUtil.bytesToHex(data, false));
        return data;
    }

}
