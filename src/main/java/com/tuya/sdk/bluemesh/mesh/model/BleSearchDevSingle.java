/*
 * Runs a Bluetooth search for devices of one mesh and forwards each result to a single
 * caller-supplied listener. The constructor takes the shared Bluetooth client and builds the
 * search helper. searchBleDev stores the listener and starts a search with a timeout argument of
 * 10000, and each response stops the search. cancel clears the listener before stopping, while
 * stopSearch only stops.
 */
package com.tuya.sdk.bluemesh.mesh.model;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.tuyamesh.blemesh.BlueMeshClient;
import com.tuya.sdk.tuyamesh.blemesh.response.BlueMeshSearchRespone;
import com.tuya.sdk.tuyamesh.blemesh.search.BlueMeshSearch;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.BlueMeshBean;

public class BleSearchDevSingle {

    private static final String TAG = "BleSearchDevSingle";
    private final BlueMeshSearch mSearch;
    private BluetoothClient mClient;
    /**
     * Replaced on each searchBleDev call and set to null by cancel; every forwarding method checks
     * it, so events that arrive after cancel are dropped.
     */
    private BleDevSearchResult mCallback;

    public interface BleDevSearchResult {
        public void onSearchRespone(SearchDeviceBean bleDevice);

        public void onSearchCanceled();

        public void onSearchNothing(); // 搜索完成后，没有device
    }

    public BleSearchDevSingle() {
        mClient = BlueMeshClient.getInstance().getClient();
        mSearch = new BlueMeshSearch(TuyaSdk.getApplication());
    }

    public void searchBleDev(BlueMeshBean bean, int meshAddress, BleDevSearchResult callback) {
        L.d(TAG, "code: " + bean.getCode());
        mCallback = callback;
        // The inner listener reads mCallback when an event fires, so a later search or cancel
        // changes where pending events go.
        mSearch.searchDeviceConnected(bean.getCode(), meshAddress, 10000, new BlueMeshSearchRespone() {

            @Override
            public synchronized void onSearchRespone(final SearchDeviceBean searchDeviceBean) {
                L.d(TAG, "name: " + searchDeviceBean.getMeshName());
                if (mCallback != null) {
                    mCallback.onSearchRespone(searchDeviceBean);
                }
                mSearch.stopSearch();
            }

            @Override
            public void onSearchCanceled() {
                if (mCallback != null) {
                    mCallback.onSearchCanceled();
                }
            }

            @Override
            public void onSearchNothing() {
                if (mCallback != null) {
                    mCallback.onSearchNothing();
                }
            }
        });

    }

    public void searchBleDev(BlueMeshBean bean, BleDevSearchResult callback) {
        // Uses -1 as the mesh address.
        searchBleDev(bean, -1, callback);
    }

    public void cancel() {
        L.d(TAG, "cancel");
        // Cleared before stopping, so no event that arrives afterwards reaches the caller.
        mCallback = null;
        mSearch.stopSearch();
    }

    public void stopSearch() {
        L.d(TAG, "stopSearch");
        if (mSearch != null) {
            mSearch.stopSearch();
        }
    }
}
