/*
 * Builds and sends the provisioning confirmation PDU for a node being provisioned. confirm()
 * stores the node and capabilities and derives a confirmation key from the confirmation inputs and
 * the node's shared ECDH secret. It then draws a fresh provisioner random, adds an authentication
 * value from the optional PIN, and sends the CMAC of the two behind a two-byte header. The random
 * and the authentication value are written back onto the node so that the later random-PDU step
 * can read them. The node must therefore already hold both public keys and the ECDH secret.
 */
package com.tuya.sdk.sigmesh.action;

import android.text.TextUtils;

import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.MeshLog;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ProvisioningConfirmAction extends SigMeshAction {

    private static final String TAG = "ProvisioningConfirmAction";
    private UnprovisionedMeshNode mUnprovisionedMeshNode;
    private ProvisioningCapabilities mCapabilities;

    private BlueMeshAction.IAction mAction;
    private String mMac;

    public ProvisioningConfirmAction(String mac, BlueMeshAction.IAction action) {
        mMac = mac;
        mAction = action;
    }

    public void confirm(UnprovisionedMeshNode unprovisionedMeshNode,
                        ProvisioningCapabilities capabilities, String pin) {
        mUnprovisionedMeshNode = unprovisionedMeshNode;
        mCapabilities = capabilities;
        byte[] provisioningConfirmationPDU ;
        // A null or empty PIN passes null, so generateAuthenticationValue returns its buffer
        // without writing a number into it.
        if (!TextUtils.isEmpty(pin)) {
            provisioningConfirmationPDU=createProvisioningConfirmation(pin.getBytes());
        } else {
            provisioningConfirmationPDU=createProvisioningConfirmation(null);
        }
        CommandBean publicKeyCmd = getProvisioningCommand(mMac, provisioningConfirmationPDU, CommandBean.CommandType.WRITE_NO_RESPONSE);

        // The command is a write without response, and sendPdu gets the MTU size currently held by
        // SigMeshLocalManager.
        sendPdu(publicKeyCmd, SigMeshLocalManager.getInstance().getMtuSize(), mAction);
    }

    /**
     * Builds the provisioning confirmation PDU from the confirmation key, provisioner random and authentication value.
     */
    private byte[] createProvisioningConfirmation(final byte[] userInput) {
        //Generate confirmationInputs from the Provisioning PDUs created so far.
        final byte[] confirmationInputs = SigMeshUtil.generateConfirmationInputs(mUnprovisionedMeshNode.getProvisionerPublicKeyXY(),
                mUnprovisionedMeshNode.getProvisioneePublicKeyXY(), mCapabilities,
                5);
        MeshLog.d(TAG, "Confirmation inputs: " + SigMeshUtil.bytesToHex(confirmationInputs, false));

        // The salt covers both public keys and the capabilities, so a change in any of them
        // changes the key and the confirmation.
        final byte[] confirmationSalt = SecureUtils.calculateSalt(confirmationInputs);
        MeshLog.d(TAG, "Confirmation salt: " + SigMeshUtil.bytesToHex(confirmationSalt, false));

        final byte[] ecdhSecret = mUnprovisionedMeshNode.getSharedECDHSecret();
        // The confirmation key is K1 of the ECDH secret under that salt, with the PRCK constant
        // from SecureUtils.
        final byte[] confirmationKey = SecureUtils.calculateK1(ecdhSecret, confirmationSalt, SecureUtils.PRCK);
        MeshLog.d(TAG, "Confirmation key: " + SigMeshUtil.bytesToHex(confirmationKey, false));

        /*Generate provisioner random and matching confirmation*/
        final byte[] provisionerRandom = SecureUtils.generateRandomNumber();
        // Each call draws a new random, and it is saved on the node because the random PDU sent in
        // the next step must carry this same value.
        mUnprovisionedMeshNode.setProvisionerRandom(provisionerRandom);
        MeshLog.d(TAG, "Provisioner random: " + SigMeshUtil.bytesToHex(provisionerRandom, false));

        final byte[] authenticationValue = generateAuthenticationValue(userInput);
        mUnprovisionedMeshNode.setAuthenticationValue(authenticationValue);
        MeshLog.d(TAG, "Authentication value: " + SigMeshUtil.bytesToHex(authenticationValue, false));
        // The confirmation data is the random followed by the authentication value. The CMAC is
        // computed over this order, so swapping the two parts gives a different confirmation.
        final ByteBuffer mByteBufferProvisionerConfirm = ByteBuffer.allocate(provisionerRandom.length + authenticationValue.length);
        mByteBufferProvisionerConfirm.put(provisionerRandom);
        mByteBufferProvisionerConfirm.put(authenticationValue);

        final byte[] confirmationData = mByteBufferProvisionerConfirm.array();

        final byte[] confirmationValue = SecureUtils.calculateCMAC(confirmationData, confirmationKey);

        // The two extra bytes hold the header written just below, ahead of the CMAC.
        final ByteBuffer out = ByteBuffer.allocate(confirmationValue.length + 2);
        // provisioning message prefix, confirmation PDU type
        out.put(new byte[]{3, 5});
        out.put(confirmationValue);

        final byte[] provisioningConfirmationPDU = out.array();
        MeshLog.d(TAG, "Provisioning confirmation: " + SigMeshUtil.bytesToHex(provisioningConfirmationPDU, false));
        return provisioningConfirmationPDU;
    }

    private byte[] generateAuthenticationValue(final byte[] userInput) {
        // Always 16 bytes. A PIN is parsed as a decimal int and written big-endian into the last
        // four bytes, so PIN "1234" puts 0x000004D2 at positions 12 to 15. Integer.valueOf throws
        // NumberFormatException for a non-numeric or out-of-range PIN such as "12a4".
        final ByteBuffer mByteBufferUserInput = ByteBuffer.allocate(16);
        if (userInput != null) {
            final Integer value = Integer.valueOf(new String(userInput, Charset.forName("UTF-8")));
            mByteBufferUserInput.position(12);
            mByteBufferUserInput.putInt(value);
        }
        return mByteBufferUserInput.array();
    }
}
