/*
 * Sends the encrypted Provisioning Data for one device and turns the device's reply into success
 * or failure. sendData needs the provisioning salt that the random-confirm step stored on the
 * node. From the ECDH secret and that salt it derives the session key, the nonce and the device
 * key, then writes the PDU. The listener from getNotifyListener, which the owner must register,
 * waits for the Complete or Failed type and reports through the callback.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.SigMeshAction;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.tuyamesh.bean.CommandBean;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Provisioning Data (Mesh Profile 5.4.2.5): the network key, key index, flags, IV index and unicast
 * address, encrypted with the session key and nonce (k1 of the ECDH secret and the provisioning
 * salt, "prsk"/"prsn"); the device key is k1 with "prdk". The device answers Complete (0x08), or
 * Failed (0x09).
 */
public class ProvisioningSendDataState {
    private IProvisoningSendDataCallback mCallback;
    protected SigMeshSearchDeviceBean mCurrentSeachBean;

    private SigMeshNotifyListener mNotifyListener = new SigMeshNotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            if (mCurrentSeachBean == null || mCallback == null) {
                return;
            }
            // On Complete, a ProvisionedMeshNode is built from the unprovisioned node, which by
            // now carries the device key set in sendData.
            if (data[1] == 8) {
                mCurrentSeachBean.setProvisionedMeshNode(new ProvisionedMeshNode(mCurrentSeachBean.getUnprovisionedMeshNode()));
                mCallback.onSuccess(mCurrentSeachBean);
            } else if (data[1] == 9) {
                // The error code is byte 2 when present, else -1. Any other PDU type is ignored.
                mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.SEDN_DATA_PROVISION_ERROR, "provisioning fail " + (data.length > 2 ? data[2] : -1));
            }
        }
    };

    public ProvisioningSendDataState(IProvisoningSendDataCallback callback) {
        mCallback = callback;
    }

    public void sendData(final SearchDeviceBean searchDeviceBean) {
        mCurrentSeachBean = (SigMeshSearchDeviceBean) searchDeviceBean;
        UnprovisionedMeshNode node = mCurrentSeachBean.getUnprovisionedMeshNode();
        byte[] ecdh = node.getSharedECDHSecret();
        byte[] salt = node.getProvisioningSalt();
        byte[] sessionKey = SecureUtils.calculateK1(ecdh, salt, SecureUtils.PRSK);
        // The session nonce is the last 13 bytes of the 16-byte k1 result (indexes 3 to 15).
        byte[] sessionNonce = Arrays.copyOfRange(SecureUtils.calculateK1(ecdh, salt, SecureUtils.PRSN), 3, 16);
        // The device key is stored before sending, so it is already on the node when Complete
        // arrives and the node is converted.
        node.setDeviceKey(SecureUtils.calculateK1(ecdh, salt, SecureUtils.PRDK));
        // Packs 25 bytes: 16 of network key, 2 of key index (big-endian by ByteBuffer default), 1
        // flags byte set to 0, 4 of IV index and 2 of unicast address. Any other field size
        // overflows the buffer or leaves zero padding.
        byte[] data = ByteBuffer.allocate(25).put(node.getNetworkKey()).putShort((short) node.getKeyIndex())
                .put((byte) 0).put(node.getIvIndex()).put(node.getUnicastAddress()).array();
        // With an 8-byte MIC, the 25 bytes become 33 bytes of ciphertext.
        byte[] encrypted = SecureUtils.encryptCcm(data, sessionKey, sessionNonce, 8);
        // The prefix is 0x03, the proxy PDU type for provisioning, followed by 0x07, the
        // Provisioning Data type. That gives 35 bytes in total.
        final byte[] pdu = ByteBuffer.allocate(2 + encrypted.length).put(new byte[]{3, 7}).put(encrypted).array();
        new SigMeshAction() {
            void send() {
                CommandBean command = getProvisioningCommand(searchDeviceBean.getMacAdress(), pdu, CommandBean.CommandType.WRITE_NO_RESPONSE);
                // This is written without response, so success carries no meaning. The outcome
                // arrives only through the notification listener.
                sendPdu(command, SigMeshLocalManager.getInstance().getMtuSize(), new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        if (mCallback != null) {
                            mCallback.onFail(searchDeviceBean, MeshLocalActivatorCode.SEDN_DATA_PROVISION_ERROR, "send data fail " + code);
                        }
                    }
                });
            }
        }.send();
    }

    public SigMeshNotifyListener getNotifyListener() {
        return mNotifyListener;
    }
}
