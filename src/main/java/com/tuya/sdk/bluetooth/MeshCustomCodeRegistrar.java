/*
 * Registers custom code steps for a found mesh device: fetching its node ID, fetching a mesh token
 * using auth key info, and a final step that takes that info and a mesh token.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface MeshCustomCodeRegistrar {

    void registCustomCodeForFetchNodeId(SearchDeviceBean bean, ProgressErrorCallback callback);

    void registCustomCodeForFetchMeshToken(SearchDeviceBean bean, MeshAuthKey.AuthKeyInfo authKeyInfo, MeshTokenCallback callback);

    void registCustomCodeForFinale(SearchDeviceBean bean, MeshAuthKey.AuthKeyInfo authKeyInfo, String meshToken, CompletionCallback2 callback);
}
