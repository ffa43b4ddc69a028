/*
 * Starts provisioning with a device and waits for its capabilities. provisioningInvite remembers
 * the device and sends an invite through ProvisioningInviteAction. The reply arrives at the
 * listener from getNotifyListener, which the caller must attach. Messages whose second byte is 1
 * are parsed with SigMeshUtil and passed to onSuccess together with the remembered device. A
 * failed send goes to onFail with code 21002.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.sigmesh.action.ProvisioningInviteAction;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public class ProvisioningInviteState {
    private IProvisoningInviteCallback mCallback;
    protected SearchDeviceBean mCurrentSeachBean;

    private SigMeshNotifyListener mNotifyListener = new SigMeshNotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            // Notifications with other second-byte values are ignored.
            if (data[1] == 1) {
                ProvisioningCapabilities capabilities = SigMeshUtil.parseProvisioningCapabilities(data);
                // A notification that arrives before any invite, or when no callback is set, is
                // parsed but then dropped.
                if(mCallback!=null&&mCurrentSeachBean!=null){
                    mCallback.onSuccess(mCurrentSeachBean, capabilities);
                }
            }
        }
    };

    public ProvisioningInviteState(IProvisoningInviteCallback callback) {
        mCallback = callback;
    }

    public void provisioningInvite(final SearchDeviceBean searchDeviceBean) {
        // The device is stored before the send so that a reply arriving quickly still finds it.
        mCurrentSeachBean = searchDeviceBean;
        ProvisioningInviteAction transmitAction = new ProvisioningInviteAction(searchDeviceBean.getMacAdress(), new BlueMeshAction.IAction() {
            // Write success is not reported; only the capabilities notification counts as success.
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String code, String error) {

                if (mCallback != null) {
                    // The action's code is appended to the message, and its error text is dropped.
                    mCallback.onFail(searchDeviceBean, "21002", "invite fail " + code);
                }
            }
        });
        transmitAction.invite();
    }

    public SigMeshNotifyListener getNotifyListener() {
        return mNotifyListener;
    }
}
