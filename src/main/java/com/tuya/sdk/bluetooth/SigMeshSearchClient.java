/*
 * Contract for a SIG mesh scanner that starts, stops or cancels scanning, searches for a given
 * mesh with an optional timeout, and reports client status.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public interface SigMeshSearchClient {

    void startSearch();

    void stopSearch();

    void search(SigMeshBean sigMeshBean, SigMeshScanner.SigMeshCallback callback);

    void search(SigMeshBean sigMeshBean, long timeout, SigMeshScanner.SigMeshCallback callback);

    MeshClientStatusEnum getStatus();

    void cancel();
}
