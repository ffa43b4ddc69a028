/*
 * Searches for a single mesh device through a BlueMeshSearcher and relays its events to one
 * caller-supplied callback. The constructor builds the searcher from the SDK application. search
 * stores the callback in a field and starts the searcher with a listener that forwards found,
 * canceled and finished events only while that field is non-null. cancel clears the field before
 * stopping, while stopSearch only stops.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.BlueMeshBean;

/**
 * 扫描单个设备
 */
public class BleSingleDeviceSearch {

    public static final String TAG = "BleSearchDevSingle";
    public BluetoothClient bluetoothClient;

    public final BlueMeshSearcher meshSearcher;

    /**
     * Listeners read this field at event time, so a later search call also redirects events that
     * an earlier search's listener is still raising.
     */
    public SearchCallback searchCallback;

    public void search(BlueMeshBean meshBean, int nodeId, SearchCallback
            searchCallback) {

        L.d(TAG, "code: " + meshBean.getCode());

        this.searchCallback = searchCallback;

        // Searches by mesh code and node id, stopping after 10000 ms.
        meshSearcher.startSearchByMeshAddress(meshBean.getCode(), nodeId, 10000L,
                new BlueMeshSearchListener() {
            // Synchronized on the anonymous listener, so found events from one search are handled
            // one at a time.
            @Override
            public synchronized void onDeviceFound(SearchDeviceBean
                                                           searchDeviceBean) {
                L.d(TAG, "name: " + searchDeviceBean.getMeshName());

                // The callback field is read on each event, so after cancel() nulls it, later
                // events are dropped.
                if (BleSingleDeviceSearch.this.searchCallback != null) {
                    BleSingleDeviceSearch.this.searchCallback.onDeviceFound(searchDeviceBean);
                }

                // The searcher is stopped after each found device is forwarded, so normally one
                // device reaches the caller.
                meshSearcher.stopSearch();

            }

            @Override
            public void onSearchCanceled() {
                if (BleSingleDeviceSearch.this.searchCallback != null) {
                    BleSingleDeviceSearch.this.searchCallback.onSearchCanceled();
                }
            }

            @Override
            public void onSearchFinished() {
                if (BleSingleDeviceSearch.this.searchCallback != null) {
                    BleSingleDeviceSearch.this.searchCallback.onSearchFinished();
                }
            }
        });

    }

    public void search(BlueMeshBean meshBean, SearchCallback searchCallback) {
        // Passes -1 as the node id.
        search(meshBean, -1, searchCallback);

    }

    /**
     * Clears the callback before stopping, so a cancel event raised by stopSearch does not reach
     * the old caller.
     */
    public void cancel() {
        L.d(TAG, "cancel");

        this.searchCallback = null;
        meshSearcher.stopSearch();

    }

    /**
     * Unlike cancel, the callback is kept, so the caller can still get the cancel or finished
     * event that stopping may raise.
     */
    public void stopSearch() {
        L.d(TAG, "stopSearch");
        if (meshSearcher != null) {
            meshSearcher.stopSearch();
        }

    }

    public interface  SearchCallback{
        /**
         * 搜索到设备
         */
        void onDeviceFound(SearchDeviceBean device);


        void onSearchCanceled();

        void onSearchFinished();
    }

    public BleSingleDeviceSearch() {

        bluetoothClient =  BluetoothClientHolder.getInstance().getBluetoothClient();

        meshSearcher = new BlueMeshSearcher(TuyaSdk.getApplication());

    }



}
