/*
 * Builds the seven-byte Provisioning Start PDU from a node's reported capabilities and writes it
 * to that node through SigMeshAction's segmenting send path. The constructor stores the target MAC
 * and callback, and startProvisioning uses both, so the write outcome reaches that callback.
 */
package com.tuya.sdk.sigmesh.action;

import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.util.ParseOutputOOBActions;
import com.tuya.sdk.sigmesh.util.ParseProvisioningAlgorithm;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.sdk.tuyamesh.utils.ArraysUtils;
import com.tuya.sdk.tuyamesh.utils.MeshLog;

/**
 * sig mesh设备配网
 */
public class ProvisioningStartAction extends SigMeshAction {
    private static final String TAG = "ProvisioningStartAction";

    private String mMac;
    private BlueMeshAction.IAction mAction;

    public ProvisioningStartAction(String mac, BlueMeshAction.IAction action) {
        mMac = mac;
        mAction = action;
    }

    /**
     * Wraps the PDU in a command for the provisioning service's data-in characteristic, written
     * without response, and sends it segmented by the MTU currently held by SigMeshLocalManager.
     */
    public void startProvisioning(ProvisioningCapabilities provisioningCapabilities) {
        byte[] provisioningPDU = createProvisioningStartPDU(provisioningCapabilities);
        CommandBean inviteCmd = getProvisioningCommand(mMac, provisioningPDU, CommandBean.CommandType.WRITE_NO_RESPONSE);
        sendPdu(inviteCmd, SigMeshLocalManager.getInstance().getMtuSize(), mAction);
    }


    /**
     * The function creates the Start Provisioning PDU for the provided provisioning capabilities and
     * the oob type.
     * <p>
     * PDU Structure: 1: Algorithm 1: Is Public Key OOB 1: Is Authentication Value OOB 1: Auth Action
     * 1: Auth Size
     *
     * @param provisioningCapabilities provisioning capabilities of the node obtained.
     * @return Returns the provisioning parameters.
     */
    private byte[] createProvisioningStartPDU(ProvisioningCapabilities provisioningCapabilities) {
        // Seven bytes: two leading bytes, then the five fields the javadoc lists.
        // applySegmentation later treats byte 0 as the command byte.
        byte[] provisioningPDU = new byte[7];
        final byte PDU_TYPE_PROVISINIONING_START = 0x03;
        provisioningPDU[0] = PDU_TYPE_PROVISINIONING_START;
        provisioningPDU[1] = 0x02;
        // 选取第一个算法
        provisioningPDU[2] = ParseProvisioningAlgorithm.getAlgorithmValue(provisioningCapabilities.getSupportedAlgorithm());

        // Byte 3, the public key OOB field, is always 0.
        provisioningPDU[3] = 0;
        // 选取第一个输出action
        short outputOobActionType = (short) (byte) ParseOutputOOBActions.selectOutputActionsFromBitMask(provisioningCapabilities.getOutputOOBAction());
        // The selected action is narrowed to a byte and then widened, so only its low 8 bits
        // decide this branch. A zero result zeroes the three authentication bytes; any other value
        // selects Output OOB.
        if (outputOobActionType == 0){
            provisioningPDU[4] = 0;
            provisioningPDU[5] = 0;
            provisioningPDU[6] = 0;
        }else{
            provisioningPDU[4] = 0x02; // Output OOB
            provisioningPDU[5] = (byte) ParseOutputOOBActions.getOuputOOBActionValue(outputOobActionType);
            // The reported output OOB size is narrowed to a single byte.
            provisioningPDU[6] = (byte) provisioningCapabilities.getOutputOOBSize();
        }
        MeshLog.d(TAG, "Provisioning start PDU: " + ArraysUtils.bytesToHexString(provisioningPDU, ":"));
        return provisioningPDU;
    }
}
