package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.ConfigMessageAction;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.listener.SigMeshMessageNotifyListener;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

/**
 * A configuration step after provisioning: a Config message (Mesh Profile 4.3.2) to the new node,
 * encrypted with its device key, whose status the message listener waits for.
 */
abstract class ConfigMessageState {

    protected final MeshTransport mMeshTransport;
    protected SigMeshSearchDeviceBean mCurrentSeachBean;
    private final int mStatusOpCode;

    private final SigMeshMessageNotifyListener mNotifyListener = new SigMeshMessageNotifyListener() {
        @Override
        public void onNotify(Message message) {
            // Matches on opcode only, not on source address. While a bean is set, any status with
            // this opcode is taken as this step's answer; before the first send, none is.
            if (message instanceof AccessMessage && message.getOpCode() == mStatusOpCode && mCurrentSeachBean != null) {
                onStatus(((AccessMessage) message).getParameters());
            }
        }
    };

    ConfigMessageState(MeshTransport meshTransport, int statusOpCode) {
        mMeshTransport = meshTransport;
        mStatusOpCode = statusOpCode;
    }

    /** The status message's parameters, for the device of this step. */
    abstract void onStatus(byte[] parameters);

    abstract void onSendFail(String code);

    /** Sends one config message (opcode and parameters) to the node's primary element. */
    void send(final int opCode, final byte[] parameters) {
        // Callers must set mCurrentSeachBean before calling send or elementAddressLE.
        ProvisionedMeshNode node = mCurrentSeachBean.getProvisionedMeshNode();
        // The action's own success is ignored; the step completes only through onStatus when the
        // status arrives.
        new ConfigMessageAction(mCurrentSeachBean.getMacAdress(), new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String code, String error) {
                onSendFail(code);
            }
        }, mMeshTransport) {
            @Override
            public byte[] assembleMessageParameters() {
                return parameters;
            }

            @Override
            public int getOpCode() {
                return opCode;
            }

            // The expected reply opcode is the same one the listener filters on.
            @Override
            public int getBackOpCode() {
                return mStatusOpCode;
            }
        }.executeSend(SigMeshLocalManager.getInstance().getProvisionerAddress(), node.getUnicastAddress(), node.getDeviceKey());
    }

    /** The node's primary element address, little-endian as config parameters carry it. */
    byte[] elementAddressLE() {
        // The unicast address is held high byte first: {0x00, 0x05} becomes {0x05, 0x00}.
        byte[] address = mCurrentSeachBean.getProvisionedMeshNode().getUnicastAddress();
        return new byte[]{address[1], address[0]};
    }

    public SigMeshMessageNotifyListener getNotifyListener() {
        return mNotifyListener;
    }
}
