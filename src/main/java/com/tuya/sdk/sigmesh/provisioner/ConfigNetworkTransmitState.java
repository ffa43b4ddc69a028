package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

/**
 * Config Network Transmit Set (0x8024, Mesh Profile 4.3.2.69): the node sends each network PDU 5
 * more times, 2 steps (30 ms) apart; done on the Config Network Transmit Status (0x8025).
 */
public class ConfigNetworkTransmitState extends ConfigMessageState {
    private final IConfigNetworkTransmitCallback mCallback;

    public ConfigNetworkTransmitState(IConfigNetworkTransmitCallback callback, MeshTransport meshTransport) {
        super(meshTransport, 0x8025);
        mCallback = callback;
    }

    public void sendNetworkTransmit(SigMeshSearchDeviceBean searchDeviceBean) {
        mCurrentSeachBean = searchDeviceBean;
        int count = 5;
        int intervalSteps = 2;
        // Count goes in bits 0-2 and interval steps in bits 3-7: 5 | (2 << 3) = 0x15, an interval
        // of (2 + 1) x 10 ms = 30 ms. Masking caps the count at 7.
        send(0x8024, new byte[]{(byte) ((count & 0x07) | (intervalSteps << 3))});
    }

    @Override
    void onStatus(byte[] parameters) {
        // Any Network Transmit Status completes the step; its contents are not checked.
        mCallback.onSuccess(mCurrentSeachBean);
    }

    @Override
    void onSendFail(String code) {
        mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_NETWORK_TRANSMIT_ERROR, "sendNetworkTransmit fail " + code);
    }
}
