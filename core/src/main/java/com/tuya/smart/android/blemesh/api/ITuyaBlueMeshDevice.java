package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.sdk.api.IResultCallback;

public interface ITuyaBlueMeshDevice {
    void localMulticastDps(String localId, String category, String dps, IResultCallback callback);

    void localSigMeshMulticastDps(String localId, String maskAddress, String category, String dps, IResultCallback callback);

    void onDestroy();
}
