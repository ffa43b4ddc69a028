package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.sdk.bean.SigMeshBean;

/**
 * The app's link to a SIG mesh: connect to (and keep looking for) a proxy node of the mesh, or
 * let it go.
 */
public interface ITuyaSigMeshClient {
    void startClient(SigMeshBean sigMeshBean);

    void startClient(SigMeshBean sigMeshBean, long searchTime);

    void stopClient();

    void startSearch();

    void stopSearch();
}
