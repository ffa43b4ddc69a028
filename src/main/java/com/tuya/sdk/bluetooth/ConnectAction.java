/*
 * Drives one BLE connection attempt. connectDevice arms a timeout message, registers
 * statusListener and asks the shared client to connect, and the returned profile is checked by
 * validateServices. Outcomes reach the bound BleEventListener through three callbacks: onEvent for
 * failure, onDeviceRemoved for success, and onDeviceAdded when a link that had succeeded drops,
 * which also calls stop. bind must run before start or stop, since both dereference deviceInfo.
 * The connecting and connected flags are shared with the async callbacks and decide which late
 * responses are ignored.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.common.utils.L;

import java.util.HashMap;
import java.util.List;

// 1. connect
// 2. service discover

public class ConnectAction extends BleBaseHandler implements BleEventListener {
    public static final String TAG = "tyble_BleConnectAction";
    public ConnectParams deviceInfo;
    /**
     * Posted with the delay deviceInfo.getTimeout() when a connect starts and removed by onEvent
     * and onDeviceRemoved, so it fires only if neither ran first.
     */
    public static final int CONNECT_TIMEOUT_MSG = 100;
    /**
     * True only between connectDevice and the first outcome; the connect response is dropped once
     * it is false, so a response arriving after a timeout is not reported a second time.
     */
    public boolean connecting = false;
    /**
     * Set only by onDeviceRemoved; while it is true and connecting is false, statusListener and
     * getConnectStatus3 treat a lost link as a disconnect.
     */
    public boolean connected = false;
    public BleEventListener listener;
    /**
     * Address that last reached the success path; start compares it with deviceInfo to reuse a
     * live link, and connectDevice resets it to empty.
     */
    public String connectedMac = "";
    /**
     * Maps characteristic UUID to service UUID, rebuilt on each validation and cleared by stop, so
     * getServiceMap returns null before validation and after stop.
     */
    public HashMap<String, String> serviceMap;

    /**
     * Replaces target and listener but leaves the flags alone, so start can still see connected
     * from an earlier run of this reused action.
     */
    public void bind(ConnectParams deviceInfo, BleEventListener listener) {
        this.listener = listener;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case CONNECT_TIMEOUT_MSG:
                // Drops the link first, then reports code 200 through onEvent, which clears
                // connecting so a late connect response is ignored.
                BluetoothClientHolder2.getInstance().getBluetoothClient().disconnect(deviceInfo.getAddress());
                onEvent(deviceInfo.getAddress(), 200, "MSG_CONN_ERROR_CONNECT_TIMEOUT");
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void start() {
        // If an earlier run succeeded, check the live status: when the same address is still
        // connected (status 2), report success at once without reconnecting; when another address
        // holds the link, disconnect it before connecting.
        if (connected) {
            BleEventListener boundListener = listener;
            // status 2: connected
            if (getConnectStatus3(deviceInfo.getAddress()) == 2) {
                if (TextUtils.equals(connectedMac, deviceInfo.getAddress())) {
                    onDeviceRemoved(deviceInfo.getAddress());
                    return;
                } else {
                    BluetoothClientHolder2.getInstance().getBluetoothClient().disconnect(connectedMac);
                }
            }
            // getConnectStatus3 may call onDeviceAdded, whose stop nulls listener; restoring the
            // saved listener keeps the caller bound for the new connect.
            listener = boundListener;
        }
        connectDevice();
    }

    public HashMap<String, String> getServiceMap() {
        return serviceMap;
    }

    @Override
    public void onEvent(String mac, int code, String msg) {
        // Cancels the pending timeout and clears both flags before forwarding, so statusListener
        // no longer reports a later drop as a disconnect.
        handler.removeMessages(CONNECT_TIMEOUT_MSG);
        connecting = false;
        connected = false;
        if (listener != null) {
            listener.onEvent(mac, code, msg);
        }
    }

    @Override
    public void onDeviceRemoved(String mac) {
        // Records the connected address for the reuse check in start and keeps the timeout from
        // firing.
        connectedMac = mac;
        handler.removeMessages(CONNECT_TIMEOUT_MSG);
        connecting = false;
        connected = true;
        L.i(TAG, "onConnectSuccess: response" + listener);
        if (listener != null) {
            listener.onDeviceRemoved(mac);
        }
    }

    /**
     * Besides returning the client status, if this action believed it was connected and the status
     * is not 2, it reports a drop for deviceInfo's address through onDeviceAdded, which also stops
     * the action.
     */
    public int getConnectStatus3(String mac) {
        int status = BluetoothClientHolder2.getInstance().getBluetoothClient().getConnectStatus(mac);
        if(connected && status != 2) {
            onDeviceAdded(deviceInfo.getAddress());
        }
        return status;
    }

    @Override
    public void onDeviceAdded(String mac) {
        // Notifies before stop, because stop nulls listener.
        if (listener != null) {
            listener.onDeviceAdded(mac);
        }
        stop();
    }

    @Override
    public void stop() {
        // Unregisters statusListener and drops the link for deviceInfo's address, then releases
        // listener and serviceMap; a timeout message still queued will reach onEvent with a null
        // listener and forward nothing.
        connecting = false;
        connected = false;

        BluetoothClientHolder2.getInstance().getBluetoothClient().unregisterConnectStatusListener(deviceInfo.getAddress(), statusListener);
        BluetoothClientHolder2.getInstance().getBluetoothClient().disconnect(deviceInfo.getAddress());

        listener = null;
        if (serviceMap != null) {
            serviceMap.clear();
            serviceMap = null;
        }
    }

    /**
     * Only status 32 arriving after success (connected true, connecting false) is reported as a
     * disconnect; during a connect attempt it is ignored.
     */
    public BleConnectStatusListener statusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            MeshLogger.logDebug(TAG, "onConnectStatusChanged() called with: mac = [" + mac + "], status = [" + status + "]" +
                    ", isConnecting = [" + connecting + "]" +
                    ",isConnected =[" + connected + "]");
            if (status == 32) {
                if (!connecting && connected) {
                    onDeviceAdded(mac);
                }
            }
        }
    };

    private void validateServices(List<BleGattService> services) {
        MeshLogger.logDebug(TAG, "discoverServices...");

        List<ConnectParams.GattUuidPair> serviceList = deviceInfo.getServiceFilters();
        List<ConnectParams.GattUuidPair> characterList = deviceInfo.getCharacteristicFilters();
        // Indexes every discovered characteristic under its service; if two services expose the
        // same characteristic UUID, the service seen last wins.
        serviceMap = new HashMap<String, String>();
        for (BleGattService service : services) {
            String serviceUuid = service.getUUID().toString();
            for(BleGattCharacter cha : service.getCharacters()) {
                String charUuid = cha.getUuid().toString();
                serviceMap.put(charUuid, serviceUuid);
            }
        }
        boolean error = false;
        // Every filter with enableNotify must map to its declared service: a characteristic found
        // under another service, or not found at all, makes TextUtils.equals fail and the attempt
        // ends with MSG_CONN_ERROR_SERVICE_NOT_MATCH. Both filter lists are iterated directly, so
        // neither may be null here.
        for (ConnectParams.GattUuidPair pair : serviceList) {
            if (pair.enableNotify && !TextUtils.equals(serviceMap.get(pair.characteristicUuid.toString()), pair.serviceUuid.toString())) {
                error = true;
                break;
            }
        }
        for (ConnectParams.GattUuidPair pair : characterList) {
            if (pair.enableNotify && !TextUtils.equals(serviceMap.get(pair.characteristicUuid.toString()), pair.serviceUuid.toString())) {
                error = true;
                break;
            }
        }
        if (!error) {
            MeshLogger.logDebug(TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            // Success continues in the listener, which enables notifications using serviceMap.
            onDeviceRemoved(deviceInfo.getAddress());
        } else {
            MeshLogger.logError(TAG, "initRemoteDeviceData ... data error.");
            onEvent(deviceInfo.getAddress(), 200, "MSG_CONN_ERROR_SERVICE_NOT_MATCH");
        }
    }

    private void connectDevice() {
        // Client-level retries and timeouts; the overall deadline is the separate
        // deviceInfo.getTimeout message, which can fire before the client's 20000 ms connect
        // timeout and retries run out.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(2)
                .setConnectTimeout(20000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(3500)
                .build();

        // Resets state before the async call so connected or connectedMac left from an earlier run
        // cannot steer the callbacks of this attempt.
        connecting = true;
        connected = false;
        connectedMac = "";
        handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT_MSG, deviceInfo.getTimeout());

        // Registered before connecting so status changes during the attempt are seen; stop
        // unregisters this same instance.
        BluetoothClientHolder2.getInstance().getBluetoothClient().registerConnectStatusListener(deviceInfo.getAddress(), statusListener);

        BluetoothClientHolder2.getInstance().getBluetoothClient().connect(deviceInfo.getAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                MeshLogger.logDebug(TAG, "connect onResponse code " + code);
                // A timeout or other failure has already cleared connecting, so this late response
                // is dropped.
                if (!connecting) {
                    return;
                }
                // A null profile and a null service list are separate failures, both code 200 with
                // their own message.
                if (data == null) {
                    onEvent(deviceInfo.getAddress(), 200, "MSG_CONN_ERROR_CONNECT_STAT");
                } else {
                    if (data.getServices() == null) {
                        onEvent(deviceInfo.getAddress(), 200, "MSG_CONN_ERROR_DISCOVER_SERVICE");
                    } else {
                        validateServices(data.getServices());
                    }
                }
            }
        });
    }
}
