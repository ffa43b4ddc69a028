/*
 * Drives one BLE connection to the MAC in a ChannelUuidPair through the shared Bluetooth client,
 * then checks that each required read and write characteristic sits under its expected service.
 * init must run before start. start either reports success at once for an already connected
 * matching MAC, or disconnects the other device and calls connect3. connect3 posts a timeout
 * message (what 100), registers the status listener and connects. The response, the timeout and
 * the status listener all end in onConnectSuccess, onConnectFailed or onDisconnected, which update
 * the connecting/connected flags and forward to the outer listener.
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

public class BleConnectAction extends BaseMessageHandler implements ConnectActionListener {

    public static final String TAG = "tyble_BleConnectAction";
    public ChannelUuidPair config;
    public ConnectActionListener listener;
    /**
     * connecting is true only from connect3 until the first success, failure or stop. connected is
     * true from onConnectSuccess until failure, stop or disconnect. The response and status
     * callbacks read both flags to ignore late events.
     */
    public boolean connecting = false;
    public boolean connected = false;
    /**
     * MAC of the last successful connection. connect3 resets it to empty, and start compares it
     * with the configured MAC to decide whether the existing link can be reused.
     */
    public String currentMac = "";
    /**
     * Maps each discovered characteristic UUID string to its service UUID string. validateServices
     * builds it, and stop clears it and sets it to null.
     */
    public HashMap<String, String> characteristicServices;

    public BleConnectStatusListener connectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            L.d(TAG, "onConnectStatusChanged() called with: mac = [" +
                    mac + "], status = [" + status + "], isConnecting = [" + connecting + "]," +
                    "isConnected =[" + connected + "]");
            // 链接异常自动断开,dismiss链接成功回调，关闭资源，回调断开连接（status 32 为断开状态）
            if (status == 32 && !isConnecting(BleConnectAction.this) && isConnected(BleConnectAction.this)) {
                onDisconnected(mac);
            }
        }
    };

    public void init(ChannelUuidPair config, ConnectActionListener listener) {
        this.listener = listener;
        this.config = config;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 100 is the overall timeout that connect3 posts after config.getConnectTimeout()
        // ms. Success and failure both remove it, so reaching here means neither came in time.
        // With autoConnect on, the timeout is ignored and the attempt stays open.
        if (msg.what == 100) {
            if (!config.isAutoConnect()) {
                // 发送连接超时
                onConnectFailed(config.getMac(), 205105, "MSG_CONN_ERROR_CONNECT_TIMEOUT");
                BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(config.getMac());
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public void start() {
        // 如果已经连接，判断是否为需要连接的mac
        ConnectActionListener startListener = listener;
        // Status 2 is treated as connected. getConnectStatus2 also runs onDisconnected when the
        // flag says connected but the client reports another status, which nulls listener.
        if (connected && getConnectStatus2(config.getMac()) == 2) {
            if (TextUtils.equals(currentMac, config.getMac())) {
                onConnectSuccess(config.getMac());
                return;
            } else {
                // 如果当前连接设备mac不同，且已经连接,直接断开连接
                L.d(TAG, "startAction: isConnected = " + connected);
                // Drops the link to the other device. connect3 then clears connected and
                // currentMac before connecting to the configured MAC.
                BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(currentMac);
            }
        }
        // 没有连接;先去连接指定Mac的设备，并关联constant对应的特征值
        listener = startListener;
        // listener is restored from the copy taken on entry, because getConnectStatus2 may have
        // gone through onDisconnected and set it to null.
        connect3();
    }

    private void connect3() {
        // The client retries a failed connect up to 3 times, with per-attempt timeouts of 8 s, 10
        // s and 16 s. Without autoConnect, the separate handler timeout from config can end the
        // whole attempt sooner.
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)   // 连接如果失败重试3次
                .setConnectTimeout(10000)   // 连接超时10s
                .setConnectTimeoutTimes(1, 8000)//第1次连接超时时间
                .setConnectTimeoutTimes(2, 10000)//第2次连接超时时间
                .setConnectTimeoutTimes(3, 16000)//第3次连接超时时间
                .setServiceDiscoverRetry(1) // 发现服务如果失败重试1次
                .setServiceDiscoverTimeout(3000) // 发现服务超时时间
                .setAutoConnect(config.isAutoConnect()) // 是否开启autoConnect
                .build();

        // State is reset before the timeout is armed and connect is called, so even an immediate
        // response sees connecting as true.
        connecting = true;
        connected = false;
        currentMac = "";
        handler.sendEmptyMessageDelayed(100, config.getConnectTimeout());
        // The status listener is registered per MAC, and stop removes it again.
        BluetoothClientHolder.getInstance().getBluetoothClient().registerConnectStatusListener(config.getMac(), connectStatusListener);
        BluetoothClientHolder.getInstance().getBluetoothClient().connect(config.getMac(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(TAG, "connect onResponse code " + code);
                // Ignores responses that arrive after a timeout, failure or stop has already ended
                // the attempt.
                if (!isConnecting(BleConnectAction.this)) {
                    return;
                }
                // A null profile means the link failed (205101). A profile with no service list
                // means service discovery failed (205102).
                if (data == null) {
                    onConnectFailed(getConfig(BleConnectAction.this).getMac(), 205101, "MSG_CONN_ERROR_CONNECT_STAT");
                } else {
                    List<BleGattService> services = data.getServices();
                    if (services == null) {
                        onConnectFailed(getConfig(BleConnectAction.this).getMac(), 205102, "MSG_CONN_ERROR_DISCOVER_SERVICE");
                    } else {
                        // 获取到了所有的servces, 并进行解析，轮询每个serviceUuid关联的特征
                        validateServicesFor(BleConnectAction.this, services);
                    }
                }
            }
        });
    }

    /**
     * Maps every discovered characteristic to its service, then requires each entry marked
     * required in the read and write channel lists to map to its configured service. Example: a
     * required entry with characteristic X and service S passes only if X was found under S. If X
     * is missing, the lookup gives null and the check fails with 205103. Entries that are not
     * required are never checked. If one characteristic UUID appears under two services, the later
     * service wins in the map.
     */
    private void validateServices(List<BleGattService> services) {
        L.d(TAG, "discoverServices...");
        List<ChannelUuidPair.ChannelUuidPairEntry> readChannels = config.getReadChannels();
        List<ChannelUuidPair.ChannelUuidPairEntry> writeChannels = config.getWriteChannels();
        characteristicServices = new HashMap<>();
        for (BleGattService service : services) {
            String serviceUuid = service.getUUID().toString();
            for (BleGattCharacter character : service.getCharacters()) {
                String characteristicUuid = character.getUuid().toString();
                characteristicServices.put(characteristicUuid, serviceUuid);
            }
        }

        boolean isServiceMatched = true;
        // break leaves only this loop. The write loop still runs, but nothing sets the flag back
        // to true.
        for (ChannelUuidPair.ChannelUuidPairEntry entry : readChannels) {
            if (entry.required && !TextUtils.equals(characteristicServices.get(entry.characteristicUuid.toString()), entry.serviceUuid.toString())) {
                isServiceMatched = false;
                break;
            }
        }
        for (ChannelUuidPair.ChannelUuidPairEntry entry : writeChannels) {
            if (entry.required && !TextUtils.equals(characteristicServices.get(entry.characteristicUuid.toString()), entry.serviceUuid.toString())) {
                isServiceMatched = false;
                break;
            }
        }

        if (isServiceMatched) { // 连接成功
            L.d(TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            onConnectSuccess(config.getMac());
        } else {
            L.e(TAG, "initRemoteDeviceData ... data error.");
            onConnectFailed(config.getMac(), 205103, "MSG_CONN_ERROR_SERVICE_NOT_MATCH");
        }
    }

    /**
     * Returns null before the first successful validation and after stop.
     */
    public HashMap<String, String> getCharacteristicServices() {
        return characteristicServices;
    }

    @Override
    public void onConnectFailed(String mac, int errorCode, String errorMsg) {
        // Removing message 100 stops the timeout from reporting a second failure for the same
        // attempt.
        handler.removeMessages(100);
        connecting = false;
        connected = false;
        if (listener != null) {
            listener.onConnectFailed(mac, errorCode, errorMsg);
        }
    }

    @Override
    public void onConnectSuccess(String mac) {
        currentMac = mac;
        handler.removeMessages(100);
        connecting = false;
        connected = true;
        L.i(TAG, "onConnectSuccess: response" + listener);
        if (listener != null) {
            listener.onConnectSuccess(mac);
        }
    }

    /**
     * Returns the client's status for mac. As a side effect, it runs onDisconnected for the
     * configured MAC when this action believes it is connected but the status is not 2.
     */
    public int getConnectStatus2(String mac) {
        int connectStatus = BluetoothClientHolder.getInstance().getBluetoothClient().getConnectStatus(mac);
        if (connected && connectStatus != 2) {
            // 曾连接成功但已不在连接状态，按断开处理
            onDisconnected(config.getMac());
        }
        return connectStatus;
    }

    @Override
    public void onDisconnected(String mac) {
        stop();
        if (listener != null) {
            listener.onDisconnected(mac);
            listener = null;
        }
    }

    @Override
    public void stop() {
        connecting = false;
        connected = false;
        BluetoothClientHolder.getInstance().getBluetoothClient().unregisterConnectStatusListener(config.getMac(), connectStatusListener);
        L.i(TAG, "destroyAction: ");
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(config.getMac());
        if (characteristicServices != null) {
            characteristicServices.clear();
            characteristicServices = null;
        }
    }


    /**
     * Static accessors that the anonymous status listener and connect response use to read and act
     * on this action's state.
     */
    public static boolean isConnecting(BleConnectAction connectAction) {
        return connectAction.connecting;
    }

    public static boolean isConnected(BleConnectAction connectAction) {
        return connectAction.connected;
    }

    public static ChannelUuidPair getConfig(BleConnectAction connectAction) {
        return connectAction.config;
    }

    public static void validateServicesFor(BleConnectAction connectAction, List<BleGattService> services) {
        connectAction.validateServices(services);
    }
}
