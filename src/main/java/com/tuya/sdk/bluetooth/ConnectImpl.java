/*
 * Runs a full connection for one device on behalf of module-level callers. connect stores the
 * request, reuses or creates a ConnectAction and starts it with itself as the event listener. On
 * the action's success it enables notify on each matching characteristic filter in turn, then
 * negotiates the MTU, and finally answers connectResponse with the address and MTU and broadcasts
 * CONNECTED. Any failure answers connectResponse with its code, broadcasts CONNECT_BREAK and drops
 * the state and notify listeners; a later drop broadcasts DISCONNECT.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectImpl implements BleEventListener {

    public static final String TAG = "tyble_ConnectImpl";
    public ConnectParams deviceInfo;
    public NotifyListener listener;
    /**
     * 23 is the default BLE ATT MTU; when the requested MTU equals it, negotiation is skipped.
     */
    public final int defaultMtu = 23;
    // module 上层的状态回调
    public List<ConnectStateListener> stateListeners = new CopyOnWriteArrayList<>();


    /**
     * connectAction is created on the first valid connect and reused by later ones.
     */
    public ConnectImpl() {
        connectAction = null;
    }

    /**
     * One-shot reply for the current connect, nulled after onResult or onMacResult so a later
     * failure cannot answer it again.
     */
    public ResultCallback2 connectResponse;

    public void connect(BleConnectRequest request, ResultCallback2 response) {
        deviceInfo = request.getParams();
        listener = request.getNotifyListener();
        // The state listener is added before the params check, so it stays registered even after
        // the MSG_CONN_ERROR_PARAM reply.
        addStateListener(request.getConnectCallback());

        if (deviceInfo == null) {
            if (response != null) {
                response.onResult(200, "MSG_CONN_ERROR_PARAM");
            }
            return;
        }
        connectResponse = response;

        if (connectAction == null) {
            connectAction = new ConnectAction();
        }
        // Rebinding the reused action lets its start reuse a still-live link to the same address.
        connectAction.bind(deviceInfo, this);
        connectAction.start();
    }

    public void disconnect(String mac) {
        if (connectAction != null) {
            // Stops the bound action, then drops every state listener and the notify listener.
            connectAction.stop();
        }
        stateListeners.clear();
        listener = null;
    }

    public int getConnectStatus(String mac) {
        // Returns 0 before any connect; otherwise the action's check, which can itself broadcast
        // DISCONNECT.
        if (connectAction != null) {
            return connectAction.getConnectStatus3(mac);
        }
        return 0;
    }

    public ConnectAction connectAction = null;

    @Override
    public void onEvent(String mac, int code, String msg) {
        L.d(TAG, "onConnectError() called with: mac = [" + mac + "], code = [" + code + "], msg = [" + msg + "] connectResponse = " + connectResponse);
        if (connectResponse != null) {
            connectResponse.onResult(code, msg);
            connectResponse = null;
        }
        // Listeners hear CONNECT_BREAK before being cleared, so a new connect must register them
        // again.
        notifyStateListeners(mac, "CONNECT_BREAK");
        stateListeners.clear();
        listener = null;
    }

    @Override
    public void onDeviceRemoved(String mac) {
        // Action success starts the notify chain at the first characteristic filter.
        startNotify(0);
    }

    @Override
    public void onDeviceAdded(String mac) {
        notifyStateListeners(mac, "DISCONNECT");
    }

    /**
     * Walks the filters by recursion: a filter is enabled only if serviceMap maps its
     * characteristic to its declared service, whether or not enableNotify is set, and each success
     * or skip moves to index + 1. E.g. filters A (found) and B (absent): 0 enables A, its success
     * calls 1, B is skipped, 2 reaches negotiateMtu. The first notify error ends the chain.
     */
    public void startNotify(final int index) {
        L.i(TAG, "startNotify: index = " + index);

        List<ConnectParams.GattUuidPair> characteristicList = deviceInfo.getCharacteristicFilters();
        // A null filter list acts as empty and goes straight to MTU negotiation.
        if (characteristicList == null) {
            characteristicList = new ArrayList<>();
        }

        if (index < characteristicList.size()) {
            final List<ConnectParams.GattUuidPair> finalCharacteristicList = characteristicList;
            ConnectParams.GattUuidPair service = finalCharacteristicList.get(index);
            boolean exist = false;
            // serviceMap is null once the action has stopped, and then every filter is skipped.
            HashMap<String, String> serviceMap = connectAction.getServiceMap();
            if (serviceMap != null) {
                exist = TextUtils.equals(serviceMap.get(service.characteristicUuid.toString()), service.serviceUuid.toString());
            }
            if (exist) {
                notifyCharacteristic(deviceInfo.getAddress(), service, new ResultCallback<Boolean>() {
                    @Override
                    public void onError(int code, String msg) {
                        onDealError2(code, msg);
                    }

                    @Override
                    public void onSuccess(Boolean data) {
                        startNotify(index + 1);
                    }
                });
            } else {
                // 处理下一个
                startNotify(index + 1);
            }
        } else {
            negotiateMtu();
        }
    }

    private void negotiateMtu() {
        // On success the chain ends with the MTU the client returned, or with 23 when no request
        // was needed.
        final int mtu = deviceInfo.getMtu();
        if (mtu != defaultMtu) {
            MtuAction action = new MtuAction(deviceInfo.getAddress(), mtu, new ResultCallback<Integer>() {
                @Override
                public void onError(int code, String msg) {
                    onDealError2(code, msg);
                }

                @Override
                public void onSuccess(Integer data) {
                    onDealSuccess2(data);
                }
            });
            action.start();
        } else {
            onDealSuccess2(defaultMtu);
        }
    }

    private void onDealError2(int code, String msg) {
        L.d(TAG, "onDealError() called with: code = [" + code + "], msg = [" + msg + "]");
        // Stops the action so the link is dropped, then reports through the same path as the
        // action's own failures.
        if (connectAction != null) {
            connectAction.stop();
        }
        onEvent(deviceInfo.getAddress(), code, msg);
    }

    private void onDealSuccess2(int mtu) {
        L.d(TAG, "onDealSuccess() called with: mtu = [" + mtu + "] connectResponse = " + connectResponse);
        if (connectResponse != null) {
            // Listeners stay registered after CONNECTED so a later DISCONNECT reaches them.
            connectResponse.onMacResult(deviceInfo.getAddress(), mtu);
            connectResponse = null;
        }
        notifyStateListeners(deviceInfo.getAddress(), "CONNECTED");
    }


    public void notifyCharacteristic(String mac, ConnectParams.GattUuidPair characteristic, ResultCallback<Boolean> callback) {
        // Each characteristic gets its own NotifyAction, which hands the request's NotifyListener
        // to registerNotify.
        NotifyAction action = new NotifyAction(mac, listener, characteristic, callback);
        action.start();
    }

    /**
     * 监听设备连接状态
     */
    public void addStateListener(ConnectStateListener listener) {
        // Null and duplicate listeners are ignored, so a callback passed on several connects is
        // notified once.
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(ConnectStateListener listener) {
        if (listener != null) {
            stateListeners.remove(listener);
        }
    }


    public void notifyStateListeners(String mac, String state) {
        // stateListeners is a CopyOnWriteArrayList, so a listener may add or remove listeners
        // inside onStateChanged without breaking this loop.
        for (ConnectStateListener scanResultListener : stateListeners) {
            scanResultListener.onStateChanged(mac, state);
        }
    }
}
