/*
 * A single process-wide instance passes each connect, search, stop and status call, plus the node
 * id and MAC lookups, straight to one shared TuyaSigMeshConnectImpl. All connection state lives in
 * that delegate, so every caller of getInstance sees the same connection.
 */
package com.tuya.sdk.sigmesh;

import com.tuya.sdk.bluemesh.mesh.connect.ITuyaSigMeshConnect;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.presenter.TuyaSigMeshConnectImpl;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public final class TuyaSigMeshConnect implements ITuyaSigMeshConnect {
    /**
     * Built eagerly when the class loads, so getInstance needs no locking or null check.
     */
    private static final TuyaSigMeshConnect ourInstance = new TuyaSigMeshConnect();
    private final TuyaSigMeshConnectImpl mImpl = new TuyaSigMeshConnectImpl();

    public static TuyaSigMeshConnect getInstance() {
        return ourInstance;
    }

    /**
     * The private constructor keeps ourInstance as the only instance.
     */
    private TuyaSigMeshConnect() {
    }

    @Override
    public void startConnect(SigMeshBean sigMeshBean, ITuyaSigMeshConnectCallback callback) {
        mImpl.startConnect(sigMeshBean, callback);
    }

    @Override
    public void startConnect(SigMeshBean sigMeshBean, long timeout, ITuyaSigMeshConnectCallback callback) {
        mImpl.startConnect(sigMeshBean, timeout, callback);
    }

    @Override
    public void stopConnect() {
        mImpl.stopConnect();
    }

    @Override
    public void startSearch() {
        mImpl.startSearch();
    }

    @Override
    public void stopSearch() {
        mImpl.stopSearch();
    }

    @Override
    public MeshClientStatusEnum getStatus() {
        return mImpl.getStatus();
    }

    public String getConnectMeshNodeId() {
        return this.mImpl.getConnectMeshNodeId();
    }

    public String getConnectMeshMacAddress() {
        return this.mImpl.getConnectMeshMacAddress();
    }
    /**
     * Connect outcomes arrive here, either a TuyaSigMeshBean or an error code with a message.
     */
    public interface ITuyaSigMeshConnectCallback {
        void onSuccess(TuyaSigMeshBean meshBean);

        void onError(String errorCode, String errorMsg);
    }
}
