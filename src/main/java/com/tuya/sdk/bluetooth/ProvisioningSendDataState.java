/*
 * Sends provisioning data to a scanned sig mesh device, using the unprovisioned node and
 * capabilities already stored on it. It then turns the device's reply into success or failure on
 * the MeshAddressListener. sendProvisioningData stores the device that the response handler reads
 * later, so it must run before replies are routed here. Send errors and failure replies both
 * report code "210014".
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

public class ProvisioningSendDataState {
    public static final String TAG = "ProvisioningSendDataState";
    public SigMeshSearchDeviceBean device;
    public MeshAddressListener callback;

    public ProvisioningSendDataState(MeshAddressListener callback) {
        this.callback = callback;
    }

    public void sendProvisioningData(SearchDeviceBean device) {
        // The cast requires a SigMeshSearchDeviceBean; any other SearchDeviceBean throws
        // ClassCastException here.
        this.device = (SigMeshSearchDeviceBean) device;
        new SendProvisioningDataCommand(
                device.getMacAdress(),
                new MeshCallbacks.SendCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(String code, String error) {
                        if (callback != null) {
                            callback.onFailure(device, "210014", "send data fail " + code);
                        }
                    }
                }).send(this.device.getUnprovisionedMeshNode(),
                this.device.getCapabilities()
        );
    }

    public ByteArrayCallback responseHandler = new ByteArrayCallback() {
        @Override
        public void onBytes(byte[] msgData) {

            // The second byte decides the outcome: 0x08 is success, 0x07 and 0x09 are failure, and
            // any other value is ignored.
            switch (msgData[1]) {
                case 0x08:
                    if (callback != null) {
                        // The provisioned node is built from the unprovisioned one and stored
                        // before onSuccess, so the listener can read it from the device; without a
                        // callback it is never stored.
                        ProvisionedMeshNode provisionedMeshNode = new ProvisionedMeshNode(device.getUnprovisionedMeshNode());
                        device.setProvisionedMeshNode(provisionedMeshNode);
                        callback.onSuccess(device);
                    }
                    break;
                // Both reply types give the same message, so the listener cannot tell them apart.
                case 0x07:
                case 0x09:
                    if (callback != null) {
                        callback.onFailure(device, "210014", "provisioning fail");
                    }
                    break;
            }


        }
    };


    public ByteArrayCallback getResponseHandler() {
        return responseHandler;
    }

}
