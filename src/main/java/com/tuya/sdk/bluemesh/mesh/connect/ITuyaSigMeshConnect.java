/*
 * Declares the same connection contract for SIG Mesh networks: start with a SigMeshBean and a
 * callback, optionally with a timeout, stop connecting, start or stop searching, and read the
 * client status.
 */
package com.tuya.sdk.bluemesh.mesh.connect;

import com.tuya.sdk.sigmesh.TuyaSigMeshConnect;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public interface ITuyaSigMeshConnect {

    public void startConnect(SigMeshBean bean, TuyaSigMeshConnect.ITuyaSigMeshConnectCallback callback);

    public void startConnect(SigMeshBean bean, long timeout, TuyaSigMeshConnect.ITuyaSigMeshConnectCallback callback);

    public void stopConnect();

    public void startSearch();

    public void stopSearch();

    MeshClientStatusEnum getStatus();

}
