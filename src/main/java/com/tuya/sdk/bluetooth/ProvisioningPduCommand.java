package com.tuya.sdk.bluetooth;

import com.tuya.sdk.tuyamesh.bean.CommandBean;

/**
 * Sends the Provisioning Invite that opens provisioning with the device at mac.
 */
public class ProvisioningPduCommand extends MeshPduSender {

    public String mac;
    public MeshCallbacks.SendCallback callback;

    public ProvisioningPduCommand(String mac, MeshCallbacks.SendCallback callback) {
        this.mac = mac;
        this.callback = callback;
    }

    /**
     * Builds the 3-byte Provisioning Invite PDU.
     */
    private byte[] getPayload() {
        // Byte 0 marks a provisioning PDU, byte 1 the Invite type, byte 2 the attention timer,
        // here 5.
        final byte[] pdu = new byte[3];
        //Set to Provisioning PDU
        pdu[0] = 3;
        //Set the type to Provisioning Invite
        pdu[1] = 0;
        //Set the attention duration
        pdu[2] = (byte) 0x05;
        return pdu;
    }

    public void send() {
        byte[] rawData = getPayload();
        // Sent without a write response; sendWithMtu splits it using the MTU currently held by
        // SigMeshLocalManager.
        CommandBean meshCommand = createMeshCommand(mac, rawData, CommandBean.CommandType.WRITE_NO_RESPONSE);
        int mtu = SigMeshLocalManager.getInstance().getMtu();
        sendWithMtu(meshCommand, mtu, callback);
    }
}
