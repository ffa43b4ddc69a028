/*
 * Sends the provisioning invite to the device at mMac. A three-byte PDU is built, wrapped as a
 * write-without-response provisioning command, and passed to sendPdu with the current MTU size and
 * mAction as listener.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;

public class ProvisioningInviteAction extends SigMeshAction {

    private BlueMeshAction.IAction mAction;

    private String mMac;

    public ProvisioningInviteAction(String mac, BlueMeshAction.IAction action) {
        mMac = mac;
        mAction = action;
    }

    public void invite() {
        byte[] invitePDU = createInvitePDU();
        CommandBean inviteCmd = getProvisioningCommand(mMac, invitePDU, CommandBean.CommandType.WRITE_NO_RESPONSE);
        sendPdu(inviteCmd, SigMeshLocalManager.getInstance().getMtuSize(), mAction);
    }

    /**
     * Generates the provisioning invite pdu.
     *
     * @return Invite pdu.
     */
    private byte[] createInvitePDU() {
        // The finished PDU is {3, 0, 5}: the prefix, the invite type, then this attention timer
        // value.
        final int attentionTimer = 0x05;
        final byte[] pdu = new byte[3];
        // provisioning message prefix
        pdu[0] = 3;
        // invite PDU type
        pdu[1] = 0;
        pdu[2] = (byte) attentionTimer;
        return pdu;
    }
}
