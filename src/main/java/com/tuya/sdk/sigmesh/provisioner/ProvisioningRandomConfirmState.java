/*
 * Runs the Provisioning Random exchange for one discovered device and verifies the device's answer
 * before provisioning continues. sendRandomConfirm stores the bean and sends the provisioner
 * random through a provisioning action. The notification comes back through the listener from
 * getNotifyListener, which the owner must register. The listener recomputes the device's
 * confirmation from its random and compares it with the confirmation stored on the node. On a
 * match it stores the provisioning salt on the node and reports success; otherwise it reports
 * failure.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.action.ProvisioningRandomConfirmAction;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Provisioning Random (Mesh Profile 5.4.2.4): sends the provisioner random; the device answers
 * with its random (PDU type 0x06), which must give back the confirmation the device sent before.
 * Then the provisioning salt is kept on the node for the provisioning data.
 */
public class ProvisioningRandomConfirmState {
    /** The attention timer of the invite that the confirmation inputs start with. */
    private static final int ATTENTION_TIMER = 5;

    private IProvisoningRandomConfirmCallback mCallback;
    protected SigMeshSearchDeviceBean mCurrentSeachBean;

    private SigMeshNotifyListener mNotifyListener = new SigMeshNotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            // Byte 1 holds the PDU type, so a notification needs at least two bytes. Other types,
            // and anything that arrives before sendRandomConfirm has set the bean, are ignored.
            if (data[1] != 6 || mCurrentSeachBean == null || mCallback == null) {
                return;
            }
            UnprovisionedMeshNode node = mCurrentSeachBean.getUnprovisionedMeshNode();
            // The device random is everything after the type byte.
            byte[] provisioneeRandom = Arrays.copyOfRange(data, 2, data.length);
            // The inputs and the attention timer must be the same as those used for the earlier
            // confirmation exchange; otherwise the recomputed confirmation never matches.
            byte[] confirmationSalt = SecureUtils.calculateSalt(SigMeshUtil.generateConfirmationInputs(node.getProvisionerPublicKeyXY(),
                    node.getProvisioneePublicKeyXY(), mCurrentSeachBean.getCapabilities(), ATTENTION_TIMER));
            byte[] confirmationKey = SecureUtils.calculateK1(node.getSharedECDHSecret(), confirmationSalt, SecureUtils.PRCK);
            // The buffer reserves 16 bytes for the authentication value, so it must be exactly 16
            // bytes. A longer value overflows the buffer, and a shorter one leaves trailing zeros
            // in the CMAC input.
            byte[] confirmation = SecureUtils.calculateCMAC(ByteBuffer.allocate(provisioneeRandom.length + 16)
                    .put(provisioneeRandom).put(node.getAuthenticationValue()).array(), confirmationKey);
            if (!Arrays.equals(confirmation, node.getProvisioneeConfirmation())) {
                mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.RANDOM_CONFORM_PROVISION_ERROR, "confirmation mismatch");
                return;
            }
            // Computes s1 over 48 bytes: 16 of confirmation salt, 16 of provisioner random and 16
            // of device random. Each part must be 16 bytes long. ProvisioningSendDataState later
            // reads this salt to derive the session key, nonce and device key.
            node.setProvisioningSalt(SecureUtils.calculateSalt(ByteBuffer.allocate(48).put(confirmationSalt)
                    .put(node.getProvisionerRandom()).put(provisioneeRandom).array()));
            mCallback.onSuccess(mCurrentSeachBean);
        }
    };

    public ProvisioningRandomConfirmState(IProvisoningRandomConfirmCallback callback) {
        mCallback = callback;
    }

    /**
     * The bean must be stored before sending, because the listener reads it when the reply
     * arrives. Send success does nothing; only a send failure reports here.
     */
    public void sendRandomConfirm(final SearchDeviceBean searchDeviceBean) {
        // A bean that is not a SigMeshSearchDeviceBean throws ClassCastException.
        mCurrentSeachBean = (SigMeshSearchDeviceBean) searchDeviceBean;
        new ProvisioningRandomConfirmAction(searchDeviceBean.getMacAdress(), new BlueMeshAction.IAction() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String code, String error) {
                if (mCallback != null) {
                    mCallback.onFail(searchDeviceBean, MeshLocalActivatorCode.RANDOM_CONFORM_PROVISION_ERROR, "send random fail " + code);
                }
            }
        }).randomConfirm(mCurrentSeachBean.getUnprovisionedMeshNode());
    }

    public SigMeshNotifyListener getNotifyListener() {
        return mNotifyListener;
    }
}
