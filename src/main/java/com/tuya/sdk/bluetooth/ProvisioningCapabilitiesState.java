/*
 * Sends a provisioning invite to a scanned device by its MAC address and reports a failed send to
 * the listener with code "21002". Replies come back separately through the handler from
 * getResponseHandler. A reply whose second byte is 0x01 is parsed into provisioning capabilities
 * and passed on with the device stored by inviteDevice, so inviteDevice has to run before replies
 * are routed here.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class ProvisioningCapabilitiesState {

    public ProvisioningCapabilitiesListener listener;

    public SearchDeviceBean device;

    public ProvisioningCapabilitiesState(ProvisioningCapabilitiesListener listener) {
        this.listener = listener;
    }

    public void inviteDevice(SearchDeviceBean device) {
        this.device = device;
        new ProvisioningPduCommand(device.getMacAdress(), new MeshCallbacks.SendCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String code, String error) {
                if (listener != null) {
                    listener.onFailure(device, "21002", "invite fail " + code);
                }
            }
        }).send();
    }


    public ByteArrayCallback responseHandler = new ByteArrayCallback() {
        @Override
        public void onBytes(byte[] bytes) {

            // Only the second byte picks the reply type, so each reply needs at least two bytes;
            // other values are ignored.
            switch (bytes[1]) {
                case 0x01:
                    ProvisioningCapabilities capabilities = SigMeshUtil.parseProvisioningCapabilities(bytes);
                    // A reply that arrives before inviteDevice has stored a device is dropped.
                    if (listener != null && device != null) {
                        listener.onCapabilities(device, capabilities);
                    }
                    break;
            }

        }
    };

    public ByteArrayCallback getResponseHandler() {
        return responseHandler;
    }


}
