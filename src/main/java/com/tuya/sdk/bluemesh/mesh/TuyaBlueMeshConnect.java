/*
 * Singleton front for the classic mesh connection. Every connect, search, stop and status call is
 * forwarded to one TuyaBlueMeshConnectImpl that this instance owns. As a result, all callers share
 * that implementation's connection and search state. Results of a connection attempt come back
 * through the nested callback, either as the connected mesh bean or as an error code and message.
 */
package com.tuya.sdk.bluemesh.mesh;

import com.tuya.sdk.bluemesh.mesh.connect.ITuyaBlueMeshConnect;
import com.tuya.sdk.bluemesh.mesh.presenter.TuyaBlueMeshConnectImpl;
import com.tuya.sdk.tuyamesh.TuyaBlueMeshBean;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.BlueMeshBean;

public final class TuyaBlueMeshConnect implements ITuyaBlueMeshConnect {
    private static final TuyaBlueMeshConnect ourInstance = new TuyaBlueMeshConnect();

    /**
     * Created together with the singleton and never replaced, so the state held inside the impl
     * lasts for the life of the process.
     */
    private final TuyaBlueMeshConnectImpl mImpl = new TuyaBlueMeshConnectImpl();

    /**
     * The one instance; the plugin's classic mesh client reaches the connection through it.
     */
    public static TuyaBlueMeshConnect getInstance() {
        return ourInstance;
    }

    private TuyaBlueMeshConnect() {
    }

    @Override
    public void startConnect(BlueMeshBean blueMeshBean, ITuyaBlueMeshConnectCallback callback) {
        mImpl.startConnect(blueMeshBean, callback);
    }

    /**
     * Same as the overload above, but passes an explicit overTime to the impl.
     */
    @Override
    public void startConnect(BlueMeshBean blueMeshBean, long overTime, ITuyaBlueMeshConnectCallback callback) {
        mImpl.startConnect(blueMeshBean, overTime, callback);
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

    /**
     * Details of the mesh node currently connected, read from the impl on each call.
     */
    public String getConnectMeshNodeId() {
        return mImpl.getConnectMeshNodeId();
    }

    public String getConnectMeshMacAddress() {
        return mImpl.getConnectMeshMacAddress();
    }

    /**
     * onSuccess receives the connected mesh bean; onError receives an error code and a message as
     * strings.
     */
    public  interface ITuyaBlueMeshConnectCallback {
        void onSuccess(TuyaBlueMeshBean blueMeshBean);
        void onError(String errorCode, String errorMsg);
    }



}
