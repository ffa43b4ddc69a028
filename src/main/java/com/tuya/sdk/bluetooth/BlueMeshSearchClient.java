/*
 * Contract for a Bluetooth mesh scanner that starts, stops or cancels scanning, searches for a
 * given mesh with an optional timeout, and reports client status.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.BlueMeshBean;

public interface BlueMeshSearchClient {

    void startSearch();

    void stopSearch();

    void search(BlueMeshBean blueMeshBean, BlueMeshScanner.Callback callback);

    void search(BlueMeshBean blueMeshBean, long timeout, BlueMeshScanner.Callback callback);

    MeshClientStatusEnum getStatus();

    void cancel();
}
