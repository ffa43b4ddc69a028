package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

/**
 * Config Model Publication Set (0x03, Mesh Profile 4.3.2.16): the node's Generic OnOff Server
 * (0x1000) publishes to group 0xD000 with application key 0, TTL 3, a period of 24 steps of 10
 * minutes and 5 retransmissions 250 ms apart (4 steps); done on a Config Model Publication
 * Status (0x8019) with status 0.
 */
public class ConfigModelPublicationState extends ConfigMessageState {
    private final IConfigModelPublicationCallback mCallback;

    public ConfigModelPublicationState(IConfigModelPublicationCallback callback, MeshTransport meshTransport) {
        super(meshTransport, 0x8019);
        mCallback = callback;
    }

    public void sendModelPublication(SigMeshSearchDeviceBean searchDeviceBean) {
        mCurrentSeachBean = searchDeviceBean;
        byte[] element = elementAddressLE();
        int ttl = 3;
        // Step resolution 3 (10 minutes) in bits 6-7 and 24 steps gives 0xD8, a 240-minute period.
        int period = (3 << 6) | 24;
        // Count 5 in bits 0-2 and 4 interval steps in bits 3-7 give 0x25; the interval is (4 + 1)
        // x 50 ms = 250 ms.
        int retransmit = (4 << 3) | 5;
        // Publish address 0xD000 little-endian, then application key index 0 with the credential
        // flag clear, and the model id 0x1000 last as {0x00, 0x10}.
        send(0x03, new byte[]{element[0], element[1], 0x00, (byte) 0xD0, 0x00, 0x00,
                (byte) ttl, (byte) period, (byte) retransmit, 0x00, 0x10});
    }

    @Override
    void onStatus(byte[] parameters) {
        if (parameters[0] == 0) {
            mCallback.onSuccess(mCurrentSeachBean);
        } else {
            mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_PUBLICATION_MODEL_ERROR, "publication status " + parameters[0]);
        }
    }

    @Override
    void onSendFail(String code) {
        mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_PUBLICATION_MODEL_ERROR, "sendModelPublication fail " + code);
    }
}
