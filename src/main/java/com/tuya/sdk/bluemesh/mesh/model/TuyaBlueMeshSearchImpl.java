/*
 * Scans for Bluetooth mesh devices that match a mesh name and service UUIDs, and reports each MAC
 * to the listener only the first time it is seen. The end of a search is signalled by a delayed
 * Handler message after the timeout, not by the searcher's own finish callback. stopSearch is
 * final: it sets mStop so later startSearch calls return at once, drops the listener, and cancels
 * the pending timeout message.
 */
package com.tuya.sdk.bluemesh.mesh.model;

import android.os.Handler;
import android.os.Message;

import com.tuya.sdk.bluetooth.BlueMeshSearcher;
import com.tuya.sdk.bluetooth.BlueMeshSearchCallback;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshSearch;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshSearchListener;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.builder.SearchBuilder;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TuyaBlueMeshSearchImpl implements ITuyaBlueMeshSearch {
    private final BlueMeshSearcher search;
    private final static int WHAT_TIME_OUT = 1001;
    private ITuyaBlueMeshSearchListener mITuyaSearchDeviceListener;
    private final String mMeshName;
    private final UUID[] serviceUUIDs;
    private final int timeout;
    private boolean mStop;

    public TuyaBlueMeshSearchImpl(SearchBuilder builder) {
        search = new BlueMeshSearcher(TuyaSdk.getApplication());
        this.mMeshName = builder.getMeshName();
        this.serviceUUIDs = builder.getServiceUUIDs();
        this.mITuyaSearchDeviceListener = builder.getTuyaBlueMeshSearchListener();
        this.timeout = builder.getTimeOut();
    }

    /**
     * A Handler built without a Looper uses the Looper of the thread that creates this object, so
     * onSearchFinish is delivered on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_TIME_OUT:
                    if (mITuyaSearchDeviceListener != null)
                        mITuyaSearchDeviceListener.onSearchFinish();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Found devices keyed by MAC; it is never cleared, so a second startSearch does not report
     * devices that were already reported.
     */
    private Map<String, SearchDeviceBean> map = new HashMap<>();

    @Override
    public void startSearch() {
        if (mStop) return;
        search.startSearch(mMeshName, serviceUUIDs, timeout, new BlueMeshSearchCallback() {

            @Override
            public void onDeviceFound(SearchDeviceBean device) {
                if (map.get(device.getMacAdress()) == null) {
                    if (mITuyaSearchDeviceListener != null) {
                        mITuyaSearchDeviceListener.onSearched(device);
                    }
                    map.put(device.getMacAdress(), device);
                }
            }

            @Override
            public void onSearchFinished() {

            }

            @Override
            public void onSearchCanceled() {
            }
        });
        // The timeout is in milliseconds; when it elapses, WHAT_TIME_OUT triggers onSearchFinish
        // unless stopSearch removed it first.
        mHandler.sendEmptyMessageDelayed(WHAT_TIME_OUT, timeout);
    }

    @Override
    public void stopSearch() {
        mStop = true;
        search.stopSearch();
        // With the listener set to null, any device or timeout callback that arrives after
        // stopping is not delivered.
        mITuyaSearchDeviceListener = null;
        mHandler.removeMessages(WHAT_TIME_OUT);
    }

}
