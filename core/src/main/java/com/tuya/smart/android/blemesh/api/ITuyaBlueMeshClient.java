package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.sdk.bean.BlueMeshBean;

/**
 * The app's link to a classic mesh: connect to (and keep looking for) a node of the mesh, or let
 * it go.
 */
public interface ITuyaBlueMeshClient {
    void startClient(BlueMeshBean blueMeshBean);

    void startClient(BlueMeshBean blueMeshBean, long searchTime);

    void stopClient();

    void startSearch();

    void stopSearch();
}
