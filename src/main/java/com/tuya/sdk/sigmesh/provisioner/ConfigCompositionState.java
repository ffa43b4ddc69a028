/*
 * Reads the identity of a provisioned node. sendConfigComposition sends a Composition Data Get to
 * the node's unicast address under its device key, and the base class's listener hands the 0x02
 * status parameters to onStatus. onStatus writes the company, product and version identifiers into
 * the shared search bean and reports success. It reports CONFIG_COMPOSITION_DATA_ERROR instead
 * when the reply is under 7 bytes or the send fails.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.ConfigCompositionAction;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

/**
 * Config Composition Data Get (page 0xFF, the ConfigCompositionAction's): the node's Composition
 * Data Status (0x02) gives its company, product and version identifiers (little-endian, after the
 * page byte).
 */
public class ConfigCompositionState extends ConfigMessageState {
    private final IConfigCompositionCallback mCallback;

    public ConfigCompositionState(IConfigCompositionCallback callback, MeshTransport meshTransport) {
        super(meshTransport, 0x02);
        mCallback = callback;
    }

    public void sendConfigComposition(SigMeshSearchDeviceBean searchDeviceBean) {
        mCurrentSeachBean = searchDeviceBean;
        new ConfigCompositionAction(searchDeviceBean.getMacAdress(), mMeshTransport,
                new BlueMeshAction.IAction() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        onSendFail(code);
                    }
                }).executeSend(SigMeshLocalManager.getInstance().getProvisionerAddress(),
                searchDeviceBean.getProvisionedMeshNode().getUnicastAddress(), searchDeviceBean.getProvisionedMeshNode().getDeviceKey());
    }

    @Override
    void onStatus(byte[] p) {
        // Byte 0 is the page, followed by three 2-byte fields, so 7 bytes is the least that holds
        // all of them; a shorter reply fails before any field is set.
        if (p.length < 7) {
            mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_COMPOSITION_DATA_ERROR, "composition data too short");
            return;
        }
        // Each field is low byte first: p[1]=0x11 and p[2]=0x02 give 0x0211.
        mCurrentSeachBean.setCompanyIdentifier(((p[2] & 0xFF) << 8) | (p[1] & 0xFF));
        mCurrentSeachBean.setProductIdentifier(((p[4] & 0xFF) << 8) | (p[3] & 0xFF));
        mCurrentSeachBean.setVersionIdentifier(((p[6] & 0xFF) << 8) | (p[5] & 0xFF));
        // Success is reported only after all three identifiers are stored on the bean the callback
        // receives.
        mCallback.onSuccess(mCurrentSeachBean);
    }

    @Override
    void onSendFail(String code) {
        mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_COMPOSITION_DATA_ERROR, "composition fail " + code);
    }
}
