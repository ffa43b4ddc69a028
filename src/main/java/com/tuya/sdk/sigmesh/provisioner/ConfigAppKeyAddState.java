/*
 * Adds a list of application keys to a freshly provisioned node. sendConfigAppKeyAdd sends one
 * Config AppKey Add per key, each with network key index 0 and the key's array position as its key
 * index, addressed to the node's unicast address under its device key. Replies come back through
 * the base class's notify listener, which passes opcode 0x8003 parameters to onStatus. mPending
 * counts the keys still waiting for a good status. Any nonzero status or send failure reports
 * CONFIG_ADD_APPKEY_ERROR.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.bluemesh.local.MeshLocalActivatorCode;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.action.ConfigAppKeyAddAction;
import com.tuya.sdk.sigmesh.bean.NetworkKey;
import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.transport.ApplicationKey;
import com.tuya.sdk.sigmesh.transport.MeshTransport;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

/**
 * Config AppKey Add (Mesh Profile 4.3.2.37): each application key of the mesh, index by index, to
 * the new node; done when every key has its Config AppKey Status (0x8003) with status 0.
 */
public class ConfigAppKeyAddState extends ConfigMessageState {
    private final IConfigAppKeyAddCallback mCallback;
    /**
     * Set before the first send so the count is in place when statuses arrive; with 3 keys, the
     * third status 0 takes it from 1 to 0 and triggers onSuccess.
     */
    private int mPending;

    public ConfigAppKeyAddState(IConfigAppKeyAddCallback callback, MeshTransport meshTransport) {
        super(meshTransport, 0x8003);
        mCallback = callback;
    }

    public void sendConfigAppKeyAdd(SigMeshSearchDeviceBean searchDeviceBean, String[] appKeys) {
        mCurrentSeachBean = searchDeviceBean;
        mPending = appKeys.length;
        ProvisionedMeshNode node = searchDeviceBean.getProvisionedMeshNode();
        // The node keeps only the first key as its app key, so appKeys needs at least one entry
        // because index 0 is read here.
        node.setAppKey(SigMeshUtil.toByteArray(appKeys[0]));
        for (int i = 0; i < appKeys.length; i++) {
            new ConfigAppKeyAddAction(searchDeviceBean.getMacAdress(), new NetworkKey(0, node.getNetworkKey()),
                    new ApplicationKey(i, SigMeshUtil.toByteArray(appKeys[i])), mMeshTransport, new BlueMeshAction.IAction() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(String code, String error) {
                    // A failed send of any one key reports failure for the whole step through the
                    // state's onSendFail.
                    onSendFail(code);
                }
            }).executeSend(SigMeshLocalManager.getInstance().getProvisionerAddress(),
                    node.getUnicastAddress(), node.getDeviceKey());
        }
    }

    @Override
    void onStatus(byte[] parameters) {
        if (parameters[0] != 0) {
            mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_ADD_APPKEY_ERROR, "app key add status " + parameters[0]);
        } else if (--mPending == 0) {
            mCallback.onSuccess(mCurrentSeachBean);
        }
    }

    @Override
    void onSendFail(String code) {
        mCallback.onFail(mCurrentSeachBean, MeshLocalActivatorCode.CONFIG_ADD_APPKEY_ERROR, "app key add fail " + code);
    }
}
