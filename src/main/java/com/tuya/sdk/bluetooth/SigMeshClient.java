package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.TuyaSigMeshConnect;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.api.ITuyaSigMeshClient;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.SigMeshBean;

/**
 * The SIG-mesh client of the app (one per process): connects to a proxy node of the mesh through
 * TuyaSigMeshConnect; the connected mesh then serves the device and group instances.
 */
public class SigMeshClient implements ITuyaSigMeshClient {

    private static final String TAG = "SigMeshClient";
    /**
     * Created eagerly. Every call below goes to TuyaSigMeshConnect.getInstance(), so this class
     * holds no connection state of its own.
     */
    private static final SigMeshClient INSTANCE = new SigMeshClient();

    public static SigMeshClient getInstance() {
        return INSTANCE;
    }

    /**
     * Connect results are only logged. Callers of startClient learn nothing of success or failure
     * from this class.
     */
    private final TuyaSigMeshConnect.ITuyaSigMeshConnectCallback callback = new TuyaSigMeshConnect.ITuyaSigMeshConnectCallback() {
        @Override
        public void onSuccess(TuyaSigMeshBean meshBean) {
            L.i(TAG, "connected to mesh " + meshBean.getMeshId());
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
            L.e(TAG, "mesh connect failed " + errorCode + " " + errorMsg);
        }
    };

    @Override
    public void startClient(SigMeshBean sigMeshBean) {
        TuyaSigMeshConnect.getInstance().startConnect(sigMeshBean, callback);
    }

    @Override
    public void startClient(SigMeshBean sigMeshBean, long searchTime) {
        TuyaSigMeshConnect.getInstance().startConnect(sigMeshBean, searchTime, callback);
    }

    @Override
    public void stopClient() {
        TuyaSigMeshConnect.getInstance().stopConnect();
    }

    @Override
    public void startSearch() {
        TuyaSigMeshConnect.getInstance().startSearch();
    }

    @Override
    public void stopSearch() {
        TuyaSigMeshConnect.getInstance().stopSearch();
    }
}
