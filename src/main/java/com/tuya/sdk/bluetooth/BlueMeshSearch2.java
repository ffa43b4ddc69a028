/*
 * Runs a BLE mesh scan through BlueMeshSearcher and reports each device to the listener once per
 * MAC address, tracked in a map that lasts as long as the object. A Handler message posted after
 * the timeout delivers onSearchFinish, and stopSearch cancels that message, drops the listener and
 * blocks any later startSearch.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Message;

import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshSearch;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshSearchListener;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.builder.SearchBuilder;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BlueMeshSearch2 implements ITuyaBlueMeshSearch {
    public final BlueMeshSearcher search;
    public final UUID[] serviceUUIDs;
    /**
     * Set only by stopSearch and never cleared, so a stopped instance cannot search again.
     */
    public boolean mStop;
    public final String mMeshName;
    public final int timeout;
    public ITuyaBlueMeshSearchListener mITuyaSearchDeviceListener;
    public Map<String, SearchDeviceBean> map;
    /**
     * Built without an explicit Looper, so it uses the constructing thread's looper, which must
     * exist; the timeout callback runs on that thread.
     */
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WHAT_TIME_OUT) {
                if (mITuyaSearchDeviceListener != null) {
                    mITuyaSearchDeviceListener.onSearchFinish();
                }
            }
            return false;
        }
    });
    public static final int WHAT_TIME_OUT = 1001;

    public BlueMeshSearch2(SearchBuilder builder) {
        search = new BlueMeshSearcher(TuyaSdk.getApplication());
        map = new HashMap<>();
        mMeshName = builder.getMeshName();
        serviceUUIDs = builder.getServiceUUIDs();
        mITuyaSearchDeviceListener = builder.getTuyaBlueMeshSearchListener();
        timeout = builder.getTimeOut();
    }

    @Override
    public void startSearch() {
        if (mStop) {
            return;
        }
        search.startSearch(mMeshName, serviceUUIDs, timeout, new BlueMeshSearchCallback() {
            @Override
            public void onDeviceFound(SearchDeviceBean deviceBean) {
                // The map is never cleared, so a device seen in an earlier search by this instance
                // is not reported again.
                if (map.get(deviceBean.getMacAdress()) == null) {
                    if (mITuyaSearchDeviceListener != null) {
                        mITuyaSearchDeviceListener.onSearched(deviceBean);
                    }
                    map.put(deviceBean.getMacAdress(), deviceBean);
                }
            }

            @Override
            public void onSearchFinished() {
            }

            @Override
            public void onSearchCanceled() {
            }
        });
        // The timeout is taken as milliseconds; onSearchFinish comes from this message, not from
        // the searcher's own finish callback.
        mHandler.sendEmptyMessageDelayed(WHAT_TIME_OUT, timeout);
    }

    @Override
    public void stopSearch() {
        mStop = true;
        search.stopSearch();
        mITuyaSearchDeviceListener = null;
        mHandler.removeMessages(WHAT_TIME_OUT);
    }
}
