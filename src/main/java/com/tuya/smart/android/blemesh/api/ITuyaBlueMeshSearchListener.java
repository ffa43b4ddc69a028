package com.tuya.smart.android.blemesh.api;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * Each device a classic mesh search finds, then the end of the search.
 */
public interface ITuyaBlueMeshSearchListener {

    void onSearched(SearchDeviceBean deviceBean);

    /**
     * Called after the last onSearched of a search.
     */
    void onSearchFinish();
}
