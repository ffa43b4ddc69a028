/*
 * Turns a decoded access message into one of three fast-provisioning status objects, or returns
 * null. Only vendor-format payloads are considered, and only if the identifier that follows the
 * first opcode byte equals the fixed two-byte pair. The first byte then selects the state class,
 * and every other payload yields null.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.provisioner.VendorModelMessageStatus;
import com.tuya.sdk.sigmesh.provisioner.fast.FastConfirmProvisionState;
import com.tuya.sdk.sigmesh.provisioner.fast.FastDefaultNodeIdModelState;
import com.tuya.sdk.sigmesh.provisioner.fast.FastSetAddressModelState;

public class FastModelParser {

    public static final String TAG = "SigMeshFastParseModel";

    public MeshMessage parseAccessMessage(final AccessMessage message) {

        byte[] accessPayload = message.getAccessPdu();
        // top bits of the first byte select the opcode format; 3 means a vendor opcode
        int opcodeFormat = (accessPayload[0] & 0xF0) >> 6;

        VendorModelMessageStatus sigMeshMessage = null;

        if (opcodeFormat == 3) {
            byte[] companyIdentifier = ByteUtils9.copyRange(accessPayload, 1, 2);
            byte[] serviceCompanyIdentifier = new byte[]{
                    (byte) 0xD0,
                    (byte) 0x07
            };

            // The identifier must match the fixed pair byte for byte; any other company's vendor
            // message ends parsing here with null.
            if (!ByteArrayUtils.equals(companyIdentifier, serviceCompanyIdentifier)) {
                return null;
            }

            // Example: a first byte of 0xC1 has its top two bits set, so it is format 3, and it
            // masks to 193, which selects the default node id state. A byte such as 0xC2 also
            // passes the format check but matches no branch, so null is returned.
            int opcode = accessPayload[0] & 0xFF;

            if (opcode == 0xC1) {
                sigMeshMessage = new FastDefaultNodeIdModelState(message, 131072004);
            } else if (opcode == 0xC3) {
                sigMeshMessage = new FastSetAddressModelState(message, 131072004);
            } else if (opcode == 0xC6) {
                sigMeshMessage = new FastConfirmProvisionState(message, 131072004);
            }
        }
        return sigMeshMessage;
    }

}
