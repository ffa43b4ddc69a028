/*
 * Connects to one searched mesh device through BluetoothClient and reports the outcome through a
 * SearchDeviceCallback. setDeviceAndConnect stores the device and starts connectDevice, which
 * registers connectStatusListener for the MAC and then either reports an existing connection at
 * once or issues a connect with retry and timeout options. A connection is signalled from two
 * places, the already-connected check and the status listener, and both are guarded by isConnected
 * so onDeviceFound and onDeviceChecked fire once per connection. The connect response separately
 * delivers the GATT services or an error, while retryConnect and stopLogin tear down the listener,
 * the cache and the link.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.blelib.BluetoothClient;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

/**
 * 封装BluetoothClient的连接逻辑, 以及SearchDeviceCallback回调.
 */
public class SigMeshConnector {
    public static final String TAG = "ConnectSigMesh";

    /**
     * True once a connected status is seen; it stops duplicate success callbacks and decides
     * whether a later non-connected status counts as a break-off.
     */
    public boolean isConnected = false;
    public BluetoothClient bluetoothClient;
    public SearchDeviceBean searchDeviceBean;
    public Handler mainHandler;
    public SearchDeviceCallback resultCallback;
    /**
     * Set only by retryConnect; it raises the connect retry count from 3 to 4 and is passed on to
     * onDeviceChecked.
     */
    public boolean isRetrying;

    public SigMeshConnector(SearchDeviceCallback searchDeviceCallback) {
        bluetoothClient = BluetoothClientHolder.getInstance().getBluetoothClient();
        resultCallback = searchDeviceCallback;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setResultCallback(SearchDeviceCallback searchDeviceCallback) {
        resultCallback = searchDeviceCallback;
    }

    public void setDeviceAndConnect(SearchDeviceBean bean) {
        searchDeviceBean = bean;
        // A newly supplied device starts as a first attempt, so the retry flag left by a previous
        // device is reset.
        isRetrying = false;
        if (searchDeviceBean == null) {
            MeshLogger.logError(TAG, "searchDeviceBean is null");
            // Reports with a null device and code 20019; resultCallback must be non-null here or
            // this call throws.
            resultCallback.onDeviceError(null, "20019", "searchDeviceBean is null");
            return;
        }
        connectDevice();
    }


    public void refreshCache() {
        if (searchDeviceBean == null) {
            return;
        }
        MeshLogger.logError(TAG, "doRefreshCache");
        bluetoothClient.refreshCache(searchDeviceBean.getMacAdress());
    }


    /**
     * Asks the client to rediscover the GATT services of the stored MAC; it returns early without
     * a device, and with a null callback the result is dropped.
     */
    public void discoverServices(final MeshCallbacks.SendCallback callback) {
        if (searchDeviceBean == null) {
            return;
        }
        MeshLogger.logError(TAG, "doDiscoveryServices");
        bluetoothClient.discoveryServices(searchDeviceBean.getMacAdress(), new BleConnectResponse() {
            public void handleResponse(int code, BleGattProfile profile) {
                if (callback != null) {
                    if (code != 0) {
                        MeshLogger.logError(TAG, "discoveryServices fail");
                        callback.onFailure(String.valueOf(code), "discoveryServices fail");
                    } else {
                        MeshLogger.logError(TAG, "discoveryServices success");
                        callback.onSuccess();
                    }
                }
            }

            @Override
            public void onResponse(int code, Object data) {
                handleResponse(code, (BleGattProfile) data);
            }
        });
    }


    public void retryConnect() {
        if (searchDeviceBean == null) {
            MeshLogger.logError(TAG, "searchDeviceBean is null");
            resultCallback.onDeviceError(null, "20019", "searchDeviceBean is null");
            return;
        }
        // The listener is removed and the cache cleared right away, then on the main thread the
        // link is disconnected after 500 ms and reconnected after 3000 ms, so the disconnect is
        // issued before the new connect.
        isRetrying = true;
        // Cleared so the next connected status reports onDeviceFound and onDeviceChecked again.
        isConnected = false;
        unregisterListener();
        bluetoothClient.refreshCache(searchDeviceBean.getMacAdress());
        //断开连接
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothClient.disconnect(searchDeviceBean.getMacAdress());
            }
        }, 500L);
        //重连
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectDevice();
            }
        }, 3000L);
    }


    //搜索成功的话获取到mac地址，用mac地址连接设备
    private void connectDevice() {
        isConnected = false;
        // Example: a first attempt uses 3 connect retries and the delayed run from retryConnect
        // uses 4; each try times out after 4000 ms, and service discovery gets 2 retries of 5000
        // ms each.
        int retry = 3;
        if (isRetrying) {
            retry = 4;
        }
        // Registered before the connected check, so later status changes, including a drop, reach
        // connectStatusListener even when the link already exists.
        bluetoothClient.registerConnectStatusListener(searchDeviceBean.getMacAdress(), connectStatusListener);
        BleConnectOptions.Builder builder = new BleConnectOptions.Builder()
                .setConnectRetry(retry)
                .setConnectTimeout(4000)
                .setServiceDiscoverRetry(2)
                .setServiceDiscoverTimeout(5000);
        // 2: 已连接
        if (BluetoothClientHolder.getInstance().getBluetoothClient().getConnectStatus(searchDeviceBean.getMacAdress().toUpperCase()) == 2) {
            MeshLogger.logDebug(TAG, "already connect success just notify");
            if (!isConnected) {
                resultCallback.onDeviceFound(searchDeviceBean, "20018");
                resultCallback.onDeviceChecked(searchDeviceBean, isRetrying);
            }
            isConnected = true;
            return;
        }
        bluetoothClient.connect(searchDeviceBean.getMacAdress(), builder.build(), new BleConnectResponse() {
            public void handleResponse(int code, BleGattProfile data) {
                MeshLogger.logError(TAG, "connect response: " + code);
                //连接失败，移除监听器
                if (code != 0) {
                    // On failure the listener is removed so no later status event is reported for
                    // this attempt, and isConnected stays false.
                    resultCallback.onDeviceError(searchDeviceBean, "20019", "connect fail " + code);
                    unregisterListener();
                } else {
                    //连接成功，回调服务列表
                    MeshLogger.logError(TAG, "service size: " + data.getServices().size());
                    resultCallback.onGattServices(data.getServices());
                }
            }

            @Override
            public void onResponse(int code, Object data) {
                handleResponse(code, (BleGattProfile) data);
            }
        });
    }

    public void unregisterListener() {
        if (searchDeviceBean == null || connectStatusListener == null) {
            return;
        }
        bluetoothClient.unregisterConnectStatusListener(searchDeviceBean.getMacAdress(), connectStatusListener);
    }

    public BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            MeshLogger.logError(TAG, "onConnectStatusChanged: " + mac + " status: " + status);
            // 16: 已连接
            if (status == 16) {
                MeshLogger.logDebug(TAG, "connect onSuccess");
                // Only the first connected status after isConnected was cleared reports the
                // device; repeated connected statuses just keep the flag set.
                if (!isConnected) {
                    resultCallback.onDeviceFound(searchDeviceBean, "20018");
                    resultCallback.onDeviceChecked(searchDeviceBean, isRetrying);
                }
                isConnected = true;
            } else if (isConnected) {
                MeshLogger.logError(TAG, "unknow error connect break off");
                resultCallback.onDeviceError(searchDeviceBean, "210035", "connect break off");
                isConnected = false;
            }
        }
    };

    /**
     * Does nothing for a null or empty MAC; otherwise it disconnects and then clears the client's
     * cache for that MAC.
     */
    private void disconnectDevice(String macAdress) {
        if (TextUtils.isEmpty(macAdress)) {
            return;
        }
        bluetoothClient.disconnect(macAdress);
        bluetoothClient.refreshCache(macAdress);
    }

    public void stopLogin() {
        MeshLogger.logDebug(TAG, "stopLogin");
        isConnected = false;
        // Cancels the delayed disconnect and reconnect that retryConnect may have queued.
        mainHandler.removeCallbacksAndMessages(null);
        if (searchDeviceBean != null) {
            MeshLogger.logDebug(TAG, "stopLogin mac: " + searchDeviceBean.getMacAdress());
            unregisterListener();
            disconnectDevice(searchDeviceBean.getMacAdress());
        }
    }

    public void onDestroy() {
        MeshLogger.logDebug(TAG, "onDestroy");
        stopLogin();
    }


    public boolean hasConnected() {
        return isConnected;
    }
}
