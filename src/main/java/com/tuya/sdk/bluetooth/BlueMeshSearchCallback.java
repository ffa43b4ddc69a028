/*
 * Receives each device that a mesh search reports, plus signals that the search finished or was
 * canceled.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface BlueMeshSearchCallback {

    void onDeviceFound(SearchDeviceBean bluetooth);

    void onSearchFinished();

    void onSearchCanceled();
}
