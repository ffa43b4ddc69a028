/*
 * Callback for search outcomes: each found device bean, a cancellation, or a search that found
 * nothing.
 */
package com.tuya.sdk.tuyamesh.blemesh.response;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

public interface BlueMeshSearchRespone {
    void onSearchRespone(SearchDeviceBean deviceBean);

    void onSearchCanceled();

    void onSearchNothing();
}
