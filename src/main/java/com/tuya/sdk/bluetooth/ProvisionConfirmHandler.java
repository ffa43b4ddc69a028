/*
 * Sends a provisioning confirmation to an unprovisioned device and waits for the device's own
 * confirmation. sendConfirm stores the device and sends through ProvisioningSender, reporting only
 * send failures. The reply comes back through the byte listener from getBytesListener. That
 * listener stores the payload on the unprovisioned node and then signals success. The device field
 * links the two paths, so sendConfirm must run first.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.nio.ByteBuffer;

public class ProvisionConfirmHandler {

    public SigMeshSearchDeviceBean device;
    public ProvisionConfirmListener callback;

    public ProvisionConfirmHandler(ProvisionConfirmListener callback) {
        this.callback = callback;
    }

    public void sendConfirm(SearchDeviceBean searchDeviceBean) {
        // The cast requires a SigMeshSearchDeviceBean and throws ClassCastException for any other
        // SearchDeviceBean.
        device = (SigMeshSearchDeviceBean)searchDeviceBean;
        new ProvisioningSender(device.getMacAdress(), new MeshCallbacks.SendCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String code, String message) {
                if (callback != null) {
                    // The sender's code is appended to the message, and "21008" is passed as the
                    // code.
                    callback.onFailure(searchDeviceBean,"21008", "send confirm fail " + code);
                }
            }
        }).send(device.getUnprovisionedMeshNode(), device.getCapabilities(), "");
    }

    private void applyConfirmation(byte[] pdu) {
        // Drops the first two bytes. For example, an 18-byte PDU stores pdu[2..17] as 16 bytes,
        // and a 2-byte PDU stores an empty array.
        ByteBuffer buffer = ByteBuffer.allocate(pdu.length - 2);
        buffer.put(pdu, 2, buffer.limit());
        device.getUnprovisionedMeshNode().setProvisioneeConfirmation(buffer.array());
    }

    public ByteArrayCallback bytesListener = new ByteArrayCallback() {
        @Override
        public void onBytes(byte[] result) {
            // The length check guards result[1]. Packets whose second byte is not 5 are ignored.
            if (result != null && result.length >= 2 && result[1] == 5) {
                applyConfirmation(result);
                callback.onSuccess(device);
            }
        }
    };

    public ByteArrayCallback getBytesListener() {
        return bytesListener;
    }
}
