/*
 * Holds the step callbacks that the connection, node-id, finale and auth helpers report to. Each
 * success becomes a progress code for the caller and a call to the next step on the activator. The
 * auth key info that arrives with the node-id result is kept per MAC in authKeyMap and read back
 * at the auth step. Every failure and the final success go through notifyError or notifyStep.
 * These tear down the device's connection and node-id lookup, report, and then post
 * activateNextDevice on the main thread.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalActivatorImpl {

    public static final String TAG = "TuyaLocalActivatorImpl";

    /**
     * The activator whose step methods each callback invokes; never cleared, unlike
     * activatorCallback.
     */
    public SearchActivatorCallback callback;
    /**
     * Caller-facing sink for step codes and results; null-checked at every use because
     * clearCallbacks nulls it on stop.
     */
    public SearchCallback activatorCallback;

    /**
     * Keyed by MAC address; a later entry for the same MAC replaces the earlier one.
     */
    public Map<String, AuthKeyUUIDParser.AuthKeyInfo> authKeyMap = new HashMap<>();

    public Handler handler;

    public LocalActivatorImpl(SearchActivatorCallback callback, SearchCallback activatorCallback) {
        this.callback = callback;
        this.activatorCallback = activatorCallback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public SearchDeviceCallback getBleCallback() {
        return bleCallback;
    }

    public DeviceSearchListener getMeshCallback() {
        return meshCallback;
    }

    public DeviceCallback2 getNodeCallback() {
        return nodeCallback;
    }

    public SendCallback getAuthCallback() {
        return authCallback;
    }


    public SearchDeviceCallback bleCallback = new SearchDeviceCallback() {
        @Override
        public void onDeviceFound(SearchDeviceBean searchDeviceBean, String token) {
            if (activatorCallback != null) {
                activatorCallback.onDeviceFound(searchDeviceBean, token);
            }

        }

        @Override
        public void onDeviceChecked(SearchDeviceBean searchDeviceBean, boolean paired) {
            // A successful connection check starts node-id fetching through onPairingStart; the
            // paired flag is not consulted.
            callback.onPairingStart();
        }

        @Override
        public void onDeviceError(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
            notifyError(searchDeviceBean, errorCode, errorMsg);
        }

        @Override
        public void onGattServices(List<BleGattService> list) {

        }
    };


    public DeviceSearchListener meshCallback = new DeviceSearchListener() {
        @Override
        public void onDeviceFound(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo) {
            if (activatorCallback != null) {
                activatorCallback.onDeviceFound(searchDeviceBean, "20012");
            }

            // Stored before the two calls below, since later steps read the key back by MAC.
            authKeyMap.put(searchDeviceBean.getMacAdress(), authKeyInfo);
            // Stops the node-id lookup first, then starts the registrar's fetch step.
            callback.onProcessEnd();
            callback.onNodeIdFetchStart();
        }

        @Override
        public void onDeviceDetail(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
            notifyError(searchDeviceBean, errorCode, errorMsg);
        }
    };


    public DeviceCallback2 nodeCallback = new DeviceCallback2() {

        @Override
        public void onDeviceFound(SearchDeviceBean searchDeviceBean) {
            if (activatorCallback != null) {
                activatorCallback.onDeviceFound(searchDeviceBean, "20014");
            }
            callback.onFinaleStart();
        }

        @Override
        public void onDeviceError(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
            notifyError(searchDeviceBean, errorCode, errorMsg);
        }

    };

    public SendCallback authCallback = new SendCallback() {
        @Override
        public void onSendStart(SearchDeviceBean searchDeviceBean) {
            if (activatorCallback != null) {
                activatorCallback.onDeviceFound(searchDeviceBean, "20016");
            }
            // The key is looked up again by MAC; if it is absent the device ends with 20020
            // through notifyError.
            AuthKeyUUIDParser.AuthKeyInfo authKeyInfo = authKeyMap.get(searchDeviceBean.getMacAdress());
            if (authKeyInfo == null) {
                notifyError(searchDeviceBean, "20020", searchDeviceBean.getMacAdress() + "  authKeyUUIDBean is null");
                return;
            }
            // Disconnects before onAuthorize. The base activator then runs the finale code, while
            // the mesh-token one reconnects over GATT.
            callback.onSearchStart();
            callback.onAuthorize(searchDeviceBean, authKeyMap.get(searchDeviceBean.getMacAdress()));
        }

        @Override
        public void onSendError(SearchDeviceBean searchDeviceBean, String errorCode, String errorMsg) {
            notifyError(searchDeviceBean, errorCode, errorMsg);
        }
    };

    /**
     * Teardown order: disconnect, stop the node-id lookup, report the error, then move to the next
     * device 300 ms later. The delayed call is not removed on stop; the activator's stopped flag
     * is what makes it do nothing.
     */
    public void notifyError(SearchDeviceBean searchDeviceBean, String code, String error) {
        callback.onSearchStart();
        callback.onProcessEnd();
        if (this.activatorCallback != null) {
            this.activatorCallback.onDeviceDetail(searchDeviceBean, code, error);
        }

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.activateNextDevice();
                    }
                }, 300

        );
    }

    /**
     * Success path: the same teardown as notifyError, then onDeviceAdded, then a 500 ms wait
     * before the next device.
     */
    public void notifyStep(SearchDeviceBean deviceBean){
        callback.onSearchStart();
        callback.onProcessEnd();
        if (this.activatorCallback != null) {
            this.activatorCallback.onDeviceAdded(deviceBean);
        }

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.activateNextDevice();
                    }
                }, 500

        );
    }

    /**
     * Leaves callback set, so posted delayed calls still reach the activator, whose stopped flag
     * ignores them.
     */
    public void clearCallbacks() {
        activatorCallback = null;
        authKeyMap.clear();
    }
}
