package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.util.ParseOutputOOBActions;
import com.tuya.sdk.sigmesh.util.ParseProvisioningAlgorithm;
import com.tuya.sdk.tuyamesh.bean.CommandBean;

public class ProvisioningStartCommand extends MeshPduSender {

    public static final String ACTION_NAME = "ProvisioningStartAction";

    public String mac;
    public MeshCallbacks.SendCallback callback;

    public ProvisioningStartCommand(String mac, MeshCallbacks.SendCallback callback) {
        this.mac = mac;
        this.callback = callback;
    }

    /**
     * Constructs and returns a Provisioning Start PDU.
     *
     * @param capabilities provisioning capabilities.
     * @return the provisioning start parameters.
     */
    private byte[] buildStartPdu(final ProvisioningCapabilities capabilities) {
        // Seven bytes: PDU marker 3, type 2 (Start), algorithm, public-key flag, authentication
        // method, action, size.
        final byte[] pdu = new byte[7];
        pdu[0] = 3;
        pdu[1] = 2;
        //Set the algorithm
        pdu[2] = ParseProvisioningAlgorithm.getAlgorithmValue(capabilities.getSupportedAlgorithm());
        //Set public key, here we are not using OOB public key, so the value is 0.
        pdu[3] = 0;
        // Casting through byte keeps only the low 8 bits of the selected action.
        short supportedAction = (short) (byte) ParseOutputOOBActions.selectOutputActionsFromBitMask(capabilities.getOutputOOBAction());
        // A zero selection means no output OOB action applies, so all three authentication bytes
        // stay 0.
        if (supportedAction == 0) {
            // No OOB authentication
            pdu[4] = 0;
            pdu[5] = 0;
            pdu[6] = 0;
        } else {
            // Output OOB authentication
            pdu[4] = 2;
            pdu[5] = (byte) ParseOutputOOBActions.getOuputOOBActionValue(supportedAction);
            // Byte 6 carries the advertised output OOB size (the Authentication Size).
            pdu[6] = (byte) capabilities.getOutputOOBSize();
        }
        MeshLogger.logDebug(ACTION_NAME, "Provisioning start PDU: " + ByteUtils8.toHexString(pdu, ":"));

        return pdu;
    }

    public void start(ProvisioningCapabilities capabilities) {
        byte[] rawData = buildStartPdu(capabilities);
        CommandBean meshCommand = createMeshCommand(mac, rawData, CommandBean.CommandType.WRITE_NO_RESPONSE);
        int mtu = SigMeshLocalManager.getInstance().getMtu();
        sendWithMtu(meshCommand, mtu, callback);
    }
}
