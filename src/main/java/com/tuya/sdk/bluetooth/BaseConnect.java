/*
 * Drives a BLE device connection from GATT connect through pairing, then serves subclasses as the
 * link for later commands. connectDevice3 starts a chain: GATT connect, a check for the required
 * characteristics, enabling notify, a key exchange and a device-info/auth exchange. Each step ends
 * by posting a numbered message to a main-looper handler, and handleMessage picks the next step or
 * fails the attempt. Notify data is parsed by ProtocolDataReceiver, and dealWithResponse turns
 * each reply into a further message or passes it to onRetReceived. Outgoing requests queue on a
 * WriteWorkerThread that writes through the BleWriter methods here, while PairBean holds the
 * identity and keys every step reads and fills in.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.service.request.XRequest;
import com.tuya.sdk.blelib.connect.listener.BleConnectStatusListener;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BaseConnect implements Handler.Callback, BleWriter, BleCommandHandler {
    /**
     * Receives this instance; onDataReceived feeds it each notify value and acts only on non-null
     * results.
     */
    public ProtocolDataReceiver mDataParser;
    /**
     * Bound to the main looper, so every step posted as a message runs on the main thread in
     * posting order.
     */
    public SafeHandler mHandler;
    /**
     * Filled partly by setDeviceInfo and partly by device and server replies (srand, authKey,
     * serverAuthKey); the secret key methods derive their keys from it.
     */
    public PairBean mPairBean;
    public DeviceBleBusiness mBleBusiness;

    public static final String LOG_TAG = "tyble_V2WIFIBaseConnect";
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 3;
    /**
     * Callers waiting for the current attempt; the list is emptied after a success or failure is
     * delivered, so each registered callback hears at most one result per attempt.
     */
    public final List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
    /**
     * True only between starting a connect and its response; while true, the status listener posts
     * no 208 for a drop.
     */
    public boolean isConnecting = false;
    /**
     * Reset when a server key fetch starts and filled when the server reply carries an error code.
     */
    public ConfigErrorBean configError = null;
    /* 连接状态 0:未连接, 1:连接准备，2：已经连接，3：连接断开 */
    public AtomicInteger connectStatus = new AtomicInteger(STATE_IDLE);
    /**
     * Started in the constructor and stopped only by release; reset after each connect response
     * and released by each write response.
     */
    public WriteWorkerThread mRequestThread;
    /**
     * Stamped when a connect starts, when its response arrives and on success.
     */
    public long lastActiveTime = 0;

    /**
     * The write worker thread starts here, so every instance holds a running thread until release
     * calls stopWorker.
     */
    public BaseConnect() {
        mHandler = new SafeHandler(Looper.getMainLooper(), this);
        mBleBusiness = new DeviceBleBusiness();
        mRequestThread = new WriteWorkerThread(this);
        mRequestThread.start();
        mPairBean = new PairBean();
        mDataParser = new ProtocolDataReceiver(this);
    }

    /**
     * Receives every parsed reply whose code is neither 0 nor 1.
     */
    public abstract void onRetReceived(Ret ret);

    /**
     * Called from the status listener only when a drop arrives after the state reached
     * STATE_CONNECTED; the state is set to STATE_DISCONNECTED first.
     */
    public abstract void onDisconnected();

    /**
     * Drops waiting callbacks without notifying them.
     */
    public void clearCallbacks() {
        connectCallbacks.clear();
    }

    /**
     * Must run before connectDevice3, which fails with code 200 on an empty address. isPaired
     * follows devId, so an empty or null devId leaves it false. The status listener is registered
     * for this address, and release unregisters it.
     */
    public void setDeviceInfo(String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, boolean isBind, boolean isShare,Map<String, Object> params) {
        mPairBean.address = address;
        mPairBean.deviceType = deviceType;
        mPairBean.loginKey = loginKey;
        mPairBean.devId = devId;
        mPairBean.isPaired = !TextUtils.isEmpty(devId);
        mPairBean.isBind = isBind;
        mPairBean.isShare = isShare;
        mPairBean.uuid = uuid;
        mPairBean.productId = productId;
        mPairBean.devName = devName;
        mPairBean.params = params;
        BluetoothClientHolder.getInstance().getBluetoothClient().registerConnectStatusListener(mPairBean.address, mConnectStatusListener);
    }


    /**
     * Adds the callback once even if called repeatedly, then takes one of three paths: join an
     * attempt already in progress, report success at once when both the state and the client say
     * connected, or start a new GATT connect. A missing address is posted as code 200, which
     * disconnects and fails all waiting callbacks.
     */
    public void connectDevice3(ConnectCallback callback) {
        logMessage("connectDevicePhy() called " + this + ",address = " + mPairBean.address + ",callbacks size = " + connectCallbacks.size());
        if (!connectCallbacks.contains(callback)) {
            connectCallbacks.add(callback);
        }
        if (TextUtils.isEmpty(mPairBean.address)) {
            mHandler.sendEmptyMessage(200);
            return;
        }

        if (connectStatus.get() == STATE_CONNECTING) {
            logMessage("connectDevice: already for STATUS_CONFIG_ING");
        } else if (connectStatus.get() == STATE_CONNECTED && isConnected()) {
            //gatt已连接，直接通知连接成功
            notifyConnectSuccess();
        } else {
            //需要重新连接
            connectToGatt();
        }
    }

    /**
     * Steps the connect sequence: each success code starts the next stage (202 notify, 204 key,
     * 117 auth, 108 success), and every other listed code fails the attempt. Returning false lets
     * the handler's own handleMessage run afterwards, as Handler.Callback defines.
     */
    @Override
    public boolean handleMessage(Message msg) {
        logMessage("handleMessage:base msg.what = " + msg.what + ", codeMsg = " + ErrorCode.getErrorName(msg.what));
        switch (msg.what) {
            case 101:
                onConnectError2(msg.what);
                break;
            case 110:
                onConnectError2(msg.what);
                break;
            case 114:
                onConnectError2(msg.what);
                break;
            case 117://设备信息已获取
                sendDeviceAuth();
                break;
            case 107:
                onConnectError2(msg.what);
                break;
            case 108://绑定成功
                notifyConnectSuccess();
                break;
            case 207:
                onConnectError2(msg.what);
                break;
            case 208://gatt断开
                // Unlike the other failure codes, 208 notifies without calling disconnect; it is
                // posted by the status listener on a reported drop.
                notifyConnectError2(msg.what);
                break;
            case 200:
                onConnectError2(msg.what);
                break;
            case 201:
                onConnectError2(msg.what);
                break;
            case 202://服务已发现，打开通知
                enableNotify();
                break;
            case 203:
                onConnectError2(msg.what);
                break;
            case 204://通知通道已打开
                getAuthKey();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Asks the BLE client rather than connectStatus; a client status of 2 counts as connected.
     */
    public boolean isConnected() {
        return BluetoothClientHolder.getInstance().getBluetoothClient().getConnectStatus(mPairBean.address) == 2;
    }

    /**
     * The client handles retries and timeouts: up to 3 connect retries with a 10 s timeout and 3
     * service-discovery retries with a 3 s timeout. Every response resets the write worker,
     * success or not, and a null profile is failure code 200.
     */
    private void connectToGatt() {
        logMessage("connectToGatt: ");
        connectStatus.set(STATE_CONNECTING);
        isConnecting = true;
        lastActiveTime = System.currentTimeMillis();
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3).setConnectTimeout(10000)
                .setServiceDiscoverRetry(3).setServiceDiscoverTimeout(3000)
                .build();
        BluetoothClientHolder.getInstance().getBluetoothClient().connect(mPairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(LOG_TAG, "connect onResponse code " + code);
                mRequestThread.reset();
                //记录最后连接的时间点
                lastActiveTime = System.currentTimeMillis();
                isConnecting = false;
                if (data == null) {
                    mHandler.sendEmptyMessage(200);
                } else {
                    initRemoteDeviceData(data.getServices());
                }
            }
        });
    }

    /**
     * Scans every characteristic of every service: bit 0 marks CHAR_2B10 and bit 1 marks
     * CHAR_2B11. Only checkFlag 3 continues; a profile with only CHAR_2B10 gives 1 and fails with
     * 201. The next step is posted with a 200 ms delay rather than run directly.
     */
    private void initRemoteDeviceData(List<BleGattService> serviceList) {
        /**
         * bit0=1检查到有通知特征(2b10) bit1=1检查到有写特征(2b11)
         */
        int checkFlag = 0;
        for (BleGattService bluetoothGattService : serviceList) {
            for (BleGattCharacter gattCharacteristic : bluetoothGattService.getCharacters()) {
                if (gattCharacteristic.getUuid().equals(BleUuids.CHAR_2B10)) {
                    checkFlag |= (1 << 0);
                } else if (gattCharacteristic.getUuid().equals(BleUuids.CHAR_2B11)) {
                    checkFlag |= (1 << 1);
                }
            }
        }

        if ((checkFlag & 0x01) == 0x01 && (checkFlag & 0x02) == 0x02) {
            L.d(LOG_TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            mHandler.sendEmptyMessageDelayed(202, 200);
        } else {
            L.d(LOG_TAG, "initRemoteDeviceData ... data error.");
            mHandler.sendEmptyMessage(201);
        }
    }


    /**
     * Subscribes on SERVICE_1910_ALT, while sendRequest defaults writes to SERVICE_1910; the
     * outcome comes back through notifyResponse.
     */
    private void enableNotify() {
        BluetoothClientHolder.getInstance().getBluetoothClient().notify(mPairBean.address, BleUuids.SERVICE_1910_ALT, BleUuids.CHAR_2B10, notifyResponse);
    }

    /**
     * Code 0 moves on to fetching the key (204) and any other code fails with 203. Every notify
     * value, at any stage, goes to onDataReceived.
     */
    public BleNotifyResponse notifyResponse = new BleNotifyResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                mHandler.sendEmptyMessage(204);
            } else {
                mHandler.sendEmptyMessage(203);
            }
        }

        @Override
        public void onNotify(String mac, UUID service, UUID character, byte[] value) {
            onDataReceived(value);
        }
    };

    /**
     * When the parser returns null, the value is only logged.
     */
    private void onDataReceived(byte[] value) {
        logMessage("received: " + ByteHexFormatter.toHexString(value));
        Ret ret = null;
        if ((ret = mDataParser.parseDataReceived(value)) != null) {
            logMessage("[parsed] " + ret);
            dealWithResponse(ret);
        }
    }

    /**
     * Code 0 is the device info reply: its fields are copied into mPairBean before 117 is posted,
     * since sendDeviceAuth and getSecretKey2/5 read srand and authKey. Code 1 is the pair reply:
     * bindStatus true marks the device paired and finishes with 108, while false, a failed reply
     * or a non-PairRep fails with 107. Any other code goes to the subclass.
     */
    private void dealWithResponse(Ret ret) {
        switch (ret.code) {
            case 0:
                if (ret.reps.success() && ret.reps instanceof DeviceInfoRep) {
                    DeviceInfoRep deviceInfoRep = (DeviceInfoRep) ret.reps;
                    mPairBean.dv = deviceInfoRep.deviceVersion;
                    mPairBean.pv = deviceInfoRep.protocolVersion;
                    mPairBean.srand = deviceInfoRep.srand;
                    mPairBean.authKey = deviceInfoRep.authKey;
                    mPairBean.oldDevId = deviceInfoRep.devId;
                    mPairBean.newAuthKey = deviceInfoRep.newAuthKey;
                    if (mPairBean.isNoConfig()) {
                        mHandler.sendEmptyMessage(117);
                    } else {
                        mHandler.sendEmptyMessage(117);
                    }
                } else {
                    mHandler.sendEmptyMessage(101);
                }
                break;
            case 1:
                if (ret.reps.success() && ret.reps instanceof PairRep) {
                    if (ret.reps instanceof PairRep) {
                        PairRep pairRep = (PairRep) ret.reps;
                        if (pairRep.bindStatus) {
                            L.d(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR  bind success");
                            mPairBean.isPaired = true;
                            mHandler.sendEmptyMessage(108);
                        } else {
                            L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR bind fail");
                            mHandler.sendEmptyMessage(107);
                        }
                    }
                } else {
                    L.e(LOG_TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
                    mHandler.sendEmptyMessage(107);
                }
                break;
            default:
                onRetReceived(ret);
                break;
        }
    }

    /**
     * Only status value 32 is handled. The onDisconnected check runs right after the 208 post, and
     * the posted message changes the state only once the handler runs it. So a drop while
     * connected can both post 208 and call onDisconnected.
     */
    public final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String mac, int status) {
            logMessage("onConnectStatusChanged mac " + mac + " mStatus " + status + ", mStatus = " + connectStatus.get() + ", this " + this);
            if (status == 32) {
                if (!isConnecting && connectStatus.get() != STATE_DISCONNECTED) {
                    mHandler.sendEmptyMessage(208);
                }
                if (connectStatus.get() == STATE_CONNECTED) {
                    connectStatus.set(STATE_DISCONNECTED);
                    onDisconnected();
                }
            }
        }
    };

    /**
     * Sets STATE_CONNECTED, then calls each waiting callback once from a snapshot. Callbacks added
     * while the loop runs are not called in this pass but are removed by the clear that follows.
     */
    private void notifyConnectSuccess() {
        logMessage("notifyConnectSuccess , connectCallbacks size = " + connectCallbacks.size());
        lastActiveTime = System.currentTimeMillis();
        connectStatus.set(STATE_CONNECTED);
        /**
         * 遍历副本，避免遍历时列表被修改
         */
        synchronized (connectCallbacks) {
            List<ConnectCallback> copyCallbackList = new ArrayList<>(connectCallbacks);
            for (ConnectCallback callback : copyCallbackList) {
                callback.onConnectSuccess();
            }
            copyCallbackList.clear();
            connectCallbacks.clear();
        }
    }


    /**
     * Drops the GATT link for this address before failing every waiting callback.
     */
    private void onConnectError2(int errCode) {
        L.d(LOG_TAG, "onConnectError() called with: code = [" + errCode + "], disconnect address = " + mPairBean.address);
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(mPairBean.address);
        notifyConnectError2(errCode);
    }

    /**
     * ErrorCode maps the internal code to the string code and description passed to callbacks. As
     * with success, callbacks added during the loop are cleared without being called.
     */
    private void notifyConnectError2(int errCode) {
        logMessage("notifyConnectError() called with: code = [" + errCode + "], msg = [" + ErrorCode.getErrorName(errCode) + "], disconnect address = " + mPairBean.address);
        connectStatus.set(STATE_DISCONNECTED);
        /**
         * 遍历副本，避免遍历时列表被修改
         */
        synchronized (connectCallbacks) {
            List<ConnectCallback> copyCallbackList = new ArrayList<>(connectCallbacks);
            for (ConnectCallback callback : copyCallbackList) {
                callback.onConnectFailed(ErrorCode.toDeviceCode(errCode), ErrorCode.getErrorDescription(errCode));
            }
            copyCallbackList.clear();
            connectCallbacks.clear();
        }
    }

    /**
     * serverAuthKey is a hex string from the server key fetch; when it is empty, including after
     * that fetch fails, the key is zero bytes.
     */
    private byte[] getSecretKey1() {
        logMessage("getSecretKey1() called");
        if (!TextUtils.isEmpty(mPairBean.serverAuthKey)) {
            return ByteUtils3.hexToBytes(mPairBean.serverAuthKey);
        } else {
            return new byte[0];
        }
    }

    /**
     * Used for security flag 2 and needs both srand and authKey from the device info reply. The
     * base key is getSecretKey1 when the device reports newAuthKey, else md5OrRandom of the
     * authKey bytes in the platform charset. The result is md5OrRandom over that base followed by
     * srand.
     */
    private byte[] getSecretKey2() {
        logMessage("getSecretKey2() called");
        if (mPairBean.srand != null && mPairBean.authKey != null) {
            byte[] key;
            if (mPairBean.newAuthKey) {
                key = getSecretKey1();
            } else {
                key = PacketCodec.md5OrRandom(mPairBean.authKey.getBytes());
            }
            return PacketCodec.md5OrRandom(ByteUtils2.concatBytes(key, mPairBean.srand));
        } else {
            return new byte[0];
        }
    }

    private byte[] getSecretKey3() {
        logMessage("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * Hashes the UTF-8 loginKey; an empty or null loginKey gives zero bytes.
     */
    private byte[] getSecretKey4() {
        logMessage("[secretKey]getSecretKey4");
        if (!TextUtils.isEmpty(mPairBean.loginKey)) {
            return PacketCodec.md5OrRandom(ByteUtils3.toUtf8Bytes(mPairBean.loginKey));
        }
        return new byte[0];
    }

    /**
     * Selects the key by security flag 1 to 5; any other type returns null rather than an empty
     * array.
     */
    @Override
    public byte[] getSecretKey(int type) {
        byte[] result = null;
        switch (type) {
            case 1:
                result = getSecretKey1();
                break;
            case 2:
                result = getSecretKey2();
                break;
            case 3:
                result = getSecretKey3();
                break;
            case 4:
                result = getSecretKey4();
                break;
            case 5:
                result = getSecretKey5();
                break;
        }
        return result;
    }

    /**
     * Used for security flag 5 on configured devices: md5OrRandom over the UTF-8 loginKey followed
     * by srand, or zero bytes if either is missing.
     */
    public byte[] getSecretKey5() {
        logMessage("[secretKey]getSecretKey5");
        if (!TextUtils.isEmpty(mPairBean.loginKey) && mPairBean.srand != null) {
            return PacketCodec.md5OrRandom(ByteUtils2.concatBytes(ByteUtils3.toUtf8Bytes(mPairBean.loginKey), mPairBean.srand));
        }
        return new byte[0];
    }


    /**
     * 获取authKey
     */
    private void getAuthKey() {
        // For an unconfigured device the key comes from the server by uuid. A success reply is
        // ignored unless the state is still STATE_CONNECTING, so a late answer after a failure or
        // release sends nothing. A reply with an error code is kept in configError and fails with
        // 114; otherwise the hex random becomes the IV of a flag 1 command. Configured devices
        // skip the server and send a flag 4 command keyed by loginKey.
        if (mPairBean.isNoConfig()) {
            configError = null;
            mBleBusiness.getAuthKey(mPairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    logMessage("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    // Clearing the key makes getSecretKey1, and a flag 2 key built on it, empty.
                    mPairBean.serverAuthKey = "";
                    mHandler.sendEmptyMessage(110);
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                    logMessage("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");
                    if (connectStatus.get() != STATE_CONNECTING) {
                        return;
                    }
                    if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                        configError = new ConfigErrorBean();
                        configError.devId = authKeyBean.getDevId();
                        configError.errorCode = authKeyBean.getErrorCode();
                        configError.errorMsg = authKeyBean.getErrorMsg();
                        configError.iconUrl = authKeyBean.getIconUrl();
                        configError.name = authKeyBean.getName();
                        mHandler.sendEmptyMessage(114);

                    } else {
                        mPairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                        sendCommand(getSecretKey1(), ByteUtils3.hexToBytes(authKeyBean.random), 1);
                    }
                }
            });
        } else {

            sendCommand(getSecretKey4(), null, 4);
        }
    }

    /**
     * Builds a code 0 request with an empty payload and passes status as the security flag; the
     * completion callback only logs.
     */
    private void sendCommand(byte[] secretKey, byte[] devRandom, int status) {
        X2Request request = new X2Request.X2RequestBuilder().setAckSn(0).setCode(0).setPayloadSeed(new byte[0]).setPayloadFlag(0).setSecretKey(secretKey).setRandomIv(devRandom).setSecurityFlag(status).setKeyProvider(new CompletionCallback() {
            @Override
            public void onError(Exception e) {
                L.e(LOG_TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onSuccess() {
                L.d(LOG_TAG, "onCommandSuccess() called");
            }
        }).build();
        sendRequest(request);
    }

    /**
     * Builds the auth payload from uuid, key and devId. A 20-character uuid is decoded with
     * Base62Codec.fromBase62 and padded with 0xFF to 16 bytes, so 14 decoded bytes get 2 padding
     * bytes and 16 or more get none. Other uuids go as UTF-8. Unconfigured devices send 6 and 22
     * zero bytes in place of loginKey and devId, so a 16-byte uuid gives a 44-byte payload whose
     * length goes into setPayloadFlag.
     */
    private void sendDeviceAuth() {
        byte[] uuidBytes = null;
        if (mPairBean.uuid.length() == 20) {
            uuidBytes = Base62Codec.fromBase62(mPairBean.uuid);
            int diff = 16 - uuidBytes.length;
            if (diff > 0) {
                byte[] add = new byte[diff];
                Arrays.fill(add, (byte) 0xFF);
                uuidBytes = ByteUtils2.concatBytes(uuidBytes, add);
            }
        } else {
            uuidBytes = ByteUtils3.toUtf8Bytes(mPairBean.uuid);
        }

        byte[] keyBytes;
        byte[] devIdBytes;
        if (mPairBean.isNoConfig()) {
            keyBytes = new byte[6];
            devIdBytes = new byte[22];
            Arrays.fill(keyBytes, (byte) 0);
            Arrays.fill(devIdBytes, (byte) 0);
        } else {
            keyBytes = ByteUtils3.toUtf8Bytes(mPairBean.loginKey);
            devIdBytes = ByteUtils3.toUtf8Bytes(mPairBean.devId);
        }

        List<byte[]> byteList = new ArrayList<>();
        byteList.add(uuidBytes);
        byteList.add(keyBytes);
        byteList.add(devIdBytes);

        byte[] authKey = ByteUtils2.joinByteArrays(byteList);

        // A null join result returns without sending anything.
        if (authKey == null) {
            return;
        }
        final X2Request request;
        // Unconfigured devices use the flag 2 key built from srand and the device or server key;
        // configured ones use the flag 5 key built from loginKey and srand.
        if (mPairBean.isNoConfig()) {
            request = new X2Request.X2RequestBuilder().setAckSn(0).setCode(1).setPayloadSeed(authKey).setPayloadFlag(authKey.length).setSecretKey(getSecretKey2()).setSecurityFlag(2).setKeyProvider(new CompletionCallback() {
                @Override
                public void onError(Exception e) {
                    L.e(LOG_TAG, "onError: " + e.getMessage());
                }

                @Override
                public void onSuccess() {
                    L.d(LOG_TAG, "onCommandSuccess() called");
                }
            }).build();

        } else {
            request = new X2Request.X2RequestBuilder().setAckSn(0).setCode(1).setPayloadSeed(authKey).setPayloadFlag(authKey.length).setSecretKey(getSecretKey5()).setSecurityFlag(5).setKeyProvider(new CompletionCallback() {
                @Override
                public void onError(Exception e) {
                    L.e(LOG_TAG, "onError: " + e.getMessage());
                }

                @Override
                public void onSuccess() {
                    L.d(LOG_TAG, "onCommandSuccess() called");
                }
            }).build();
        }
        sendRequest(request);
    }


    /**
     * Only logs the client's connection state before a write.
     */
    @Override
    public void onPrepareWrite() {
        L.d(LOG_TAG, "checkStateLock: isConnected = " + isConnected());
    }

    /**
     * Returns false when the address or either UUID is missing or the client is not connected;
     * otherwise it hands the write to the client and returns true at once. The write's result code
     * releases the worker through interruptWrite, with 0 counting as success.
     */
    @Override
    public boolean writeCharacteristicNoResponse(UUID serviceUUID,
                                                 UUID characterUUID, byte[] data) {
        if (TextUtils.isEmpty(mPairBean.address) || serviceUUID == null || characterUUID == null) {
            return false;
        }
        if (!isConnected()) {
            return false;
        }
        BluetoothClientHolder.getInstance().getBluetoothClient().write(mPairBean.address, serviceUUID, characterUUID, data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                logMessage("writeFrame frame =[" + ByteHexFormatter.toHexString(data) + "] response code = " + code);
                mRequestThread.interruptWrite(code == 0);
            }
        });
        return true;

    }

    /**
     * Same checks and worker release as writeCharacteristicNoResponse, but through the client's
     * writeNoRsp call.
     */
    @Override
    public boolean writeCharacteristic(UUID serviceUUId,
                                       UUID characterUUID, byte[] data) {
        L.v(LOG_TAG, "writeFrame frame =[" + ByteHexFormatter.toHexString(data) + "],character = " + characterUUID);
        if (TextUtils.isEmpty(mPairBean.address) || serviceUUId == null || characterUUID == null) {
            return false;
        }
        if (!isConnected()) {
            return false;
        }
        BluetoothClientHolder.getInstance().getBluetoothClient().writeNoRsp(mPairBean.address, serviceUUId, characterUUID, data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(LOG_TAG, "onResponse: code = " + code);
                mRequestThread.interruptWrite(code == 0);
            }
        });
        return true;
    }

    /**
     * Writes to logcat and to BleLogger under the device address.
     */
    public void logMessage(String log) {
        L.i(LOG_TAG, "Log[" + log + "]");
        BleLogger.INSTANCE.logBle(mPairBean.address, log);
    }


    /**
     * Sets STATE_DISCONNECTED before disconnecting, so the status listener then posts no 208 and
     * calls no onDisconnected, and pending step messages are dropped. The listener and worker stay
     * active, so connectDevice3 can start again.
     */
    public void reconnect() {
        connectStatus.set(STATE_DISCONNECTED);
        mHandler.removeCallbacksAndMessages(null);
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(mPairBean.address);
    }

    /**
     * Same state change and message purge as reconnect, followed by the teardown below.
     */
    public void release() {
        connectStatus.set(STATE_DISCONNECTED);
        mHandler.removeCallbacksAndMessages(null);
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(mPairBean.address);
        // After release the instance gets no more status events and sends no more requests: its
        // write worker ends.
        BluetoothClientHolder.getInstance().getBluetoothClient().unregisterConnectStatusListener(mPairBean.address, mConnectStatusListener);
        mRequestThread.stopWorker();
    }


    /**
     * Requests without a service UUID default to SERVICE_1910 and CHAR_2B11, the write
     * characteristic initRemoteDeviceData requires, before being queued on the write worker.
     */
    public void sendRequest(XRequest request) {
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleUuids.SERVICE_1910);
            request.setCharUuid(BleUuids.CHAR_2B11);
        }
        mRequestThread.addRequest(request);
    }

    /**
     * Each registered callback gets one call for the attempt it waited on; the failure code is the
     * string form from ErrorCode.
     */
    public interface ConnectCallback {
        void onConnectSuccess();

        void onConnectFailed(String code, String msg);
    }
}
