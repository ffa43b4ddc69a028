/*
 * Declares the contract for connecting to a Blue Mesh network: start a connection for a mesh bean
 * and report through a callback, stop it, control searching, and read the client status.
 */
package com.tuya.sdk.bluemesh.mesh.connect;

import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshConnect;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.BlueMeshBean;

public interface ITuyaBlueMeshConnect {

    void startConnect(BlueMeshBean bean, TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback callback);

    void startConnect(BlueMeshBean bean, long timeout, TuyaBlueMeshConnect.ITuyaBlueMeshConnectCallback callback);

    void stopConnect();

    void startSearch();

    void stopSearch();

    MeshClientStatusEnum getStatus();
}
