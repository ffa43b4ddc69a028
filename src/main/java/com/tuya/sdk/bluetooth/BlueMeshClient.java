/*
 * Exposes one process-wide ITuyaBlueMeshClient whose methods pass straight through to the
 * TuyaBlueMeshConnect singleton. Connects, searches and stops all go there, and connect outcomes
 * come back to one shared callback that only logs them.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshConnect;
import com.tuya.sdk.tuyamesh.TuyaBlueMeshBean;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshClient;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.BlueMeshBean;

/**
 * The classic-mesh client of the app (one per process): connects to a node of the mesh through
 * TuyaBlueMeshConnect; the connected mesh's reports then come back as dps.
 */
public class BlueMeshClient implements ITuyaBlueMeshClient {

    private static final String TAG = "BlueMeshClient";
    private static final BlueMeshClient INSTANCE = new BlueMeshClient();

    public static BlueMeshClient getInstance() {
        return INSTANCE;
    }

    /**
     * Both startClient overloads pass this callback. It only logs, so a caller of startClient gets
     * no success or error result from this class.
     */
    private final TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback callback = new TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback() {
        @Override
        public void onSuccess(TuyaBlueMeshBean blueMeshBean) {
            L.i(TAG, "connected to mesh " + blueMeshBean.getMeshId());
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
            L.e(TAG, "mesh connect failed " + errorCode + " " + errorMsg);
        }
    };

    @Override
    public void startClient(BlueMeshBean blueMeshBean) {
        TuyaBlueMeshConnect.getInstance().startConnect(blueMeshBean, callback);
    }

    @Override
    public void startClient(BlueMeshBean blueMeshBean, long searchTime) {
        // The searchTime value is handed on unchanged; this class applies no limit or default to
        // it.
        TuyaBlueMeshConnect.getInstance().startConnect(blueMeshBean, searchTime, callback);
    }

    @Override
    public void stopClient() {
        TuyaBlueMeshConnect.getInstance().stopConnect();
    }

    @Override
    public void startSearch() {
        TuyaBlueMeshConnect.getInstance().startSearch();
    }

    @Override
    public void stopSearch() {
        TuyaBlueMeshConnect.getInstance().stopSearch();
    }
}
