/*
 * Turns a decrypted access message into one of three fast-provisioning state messages, or null
 * when the message is not one of them.
 */
package com.tuya.sdk.sigmesh.fast;

import java.util.Arrays;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.provisioner.fast.FastConfirmProvisionState;
import com.tuya.sdk.sigmesh.provisioner.fast.FastDefaultNodeIdModelState;
import com.tuya.sdk.sigmesh.provisioner.fast.FastSetAddressModelState;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.util.ByteHelper;

public class SigMeshFastParseModel {

    private static final String TAG = SigMeshFastParseModel.class.getSimpleName();

    public SigMeshFastParseModel() {
    }

    public MeshMessage parseAccessMessage(AccessMessage message) {
        MeshMessage meshMessage = null;
        byte[] accessPayload = message.getAccessPdu();
        // The top two bits of the first byte give the opcode form; 0xC1 has both bits set, giving
        // 3, a three-byte opcode. Any other form returns null.
        int opCodeLength = (accessPayload[0] & 0xC0) >> 6;
        switch (opCodeLength) {
            case 3:
                // Bytes 1 and 2 must equal 0xD0 0x07, or the message is rejected.
                byte[] opCode = ByteHelper.subByte(accessPayload, 1, 2);
                if (!Arrays.equals(opCode, new byte[]{(byte) 0xd0, (byte) 0x07})) {
                    return null;
                }
                // The first byte picks the state: 0xC1, 0xC3 or 0xC6. Any other value leaves
                // meshMessage null.
                int code_prefix = accessPayload[0] & 0xFF;
                if (code_prefix == 0xC1) {
                    //default nodeId
                    meshMessage = new FastDefaultNodeIdModelState(message, 0x07D00004);
                } else if (code_prefix == 0xC3) {
                    //set address state
                    meshMessage = new FastSetAddressModelState(message, 0x07D00004);
                } else if (code_prefix == 0xC6){
                    //confirmProvision state
                    meshMessage = new FastConfirmProvisionState(message, 0x07D00004);
                }
                break;
            default:
                break;
        }
        return meshMessage;
    }

}
