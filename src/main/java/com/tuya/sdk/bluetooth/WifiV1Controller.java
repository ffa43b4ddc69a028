/*
 * Runs a one-shot Bluetooth LE handshake that hands Wi-Fi credentials to a device, then polls the
 * cloud until that device comes online. disconnect2 reads ssid, password and token from the stored
 * params and connects. It checks the GATT service and subscribes to notifications, then sends an
 * encrypted 0xE0 key request. The device's 0xE0 reply yields a session key, which encrypts the
 * 0xE1 credential frame. A 0x00 acknowledgement triggers a disconnect and a repeating token
 * lookup, then a device query. The shared status flag, the main-thread handler and the listener
 * list tie the asynchronous callbacks together, and every exit goes through notifyError or
 * notifySuccess.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.utils.AESUtil;
import com.tuya.sdk.ble.core.utils.ByteUtils;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleReadRssiResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Implements BleChannel only for Wi-Fi provisioning: data, upgrade, reset and command operations
 * report "not support" or do nothing.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WifiV1Controller implements BleChannel {

    public static final String TAG = "tyble_WifiV1Controller";

    /**
     * Idle means no provisioning run is active; late network callbacks check for it and stop.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONFIG_ING = 1;

    /**
     * Wait after the Bluetooth disconnect before the first cloud lookup.
     */
    public static final long DISCONNECT_DELAY_MS = 4000L;
    /**
     * Wait before the key request, and between repeated cloud lookups.
     */
    public static final long RETRY_DELAY_MS = 2000L;
    /**
     * Overall limit for one run; the posted timeout fails the run unless notifySuccess or
     * notifyError clears the handler first.
     */
    public static final long CONFIG_TIMEOUT_MS = 80000L;

    /**
     * Encrypted into the 0xE0 request, and XORed with the decrypted 0xE0 reply to recover the
     * device's random bytes.
     */
    public static byte[] SEED_BYTES = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

    /**
     * Encrypts the 0xE0 request, decrypts the 0xE0 reply, and follows the random bytes in the
     * session key source.
     */
    public static byte[] AES_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public PairBean pairBean;
    /**
     * Copy-on-write, so listeners can be added or removed while a result is being delivered.
     */
    public final List<DeviceCallback> listeners = new CopyOnWriteArrayList<>();

    /**
     * Credentials are copied here from pairBean.params by disconnect2; the token also identifies
     * the run in statistics and cloud lookups.
     */
    public String token = "";
    public String ssid = "";
    public String password = "";

    /**
     * Reassembly state: pendingLength counts bytes still expected, and receiveBuffer holds the raw
     * notifications of the current frame.
     */
    public int pendingLength = 0;
    /**
     * Write chunks still queued; writeChunk's success callback sends the next one.
     */
    public List<byte[]> pendingChunks;
    public List<byte[]> receiveBuffer = new ArrayList<>();

    /**
     * Null until a 0xE0 reply has been handled, and sendWifiConfig and 0xE1 decryption depend on
     * it.
     */
    public byte[] sessionKey;

    public DeviceBleBusiness business;

    /**
     * Atomic, though most of the callbacks that change it run on the main looper.
     */
    public AtomicInteger status = new AtomicInteger(STATUS_IDLE);

    public String errorCode = "";
    /**
     * Updated on connect results, the acknowledged disconnect and success; getLastActiveTime
     * returns it.
     */
    public long lastActiveTime = 0L;
    public long configStartTime = 0L;

    /**
     * Main-looper handler for every delayed step and the timeout; removeCallbacksAndMessages(null)
     * cancels all of them at once.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Service and characteristics that must all exist, or the connect step fails with code 102.
     */
    public UUID serviceUuid = UUID.fromString("00001000-7475-7961-626c-636f6e666967");
    public UUID writeUuid = UUID.fromString("00001001-7475-7961-626c-636f6e666967");
    public UUID notifyUuid = UUID.fromString("00001002-7475-7961-626c-636f6e666967");

    public WifiV1Controller() {
        this.business = new DeviceBleBusiness();
        this.pairBean = new PairBean();
    }


    /**
     * Stores the target in pairBean; the params map is kept as given and read later by
     * disconnect2. isPaired is true only for a non-empty devId.
     */
    @Override
    public void configureChannel(boolean isBluthooth, boolean isBluetooth, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, boolean isBind, boolean isShare, Map<String, Object> params) {
        this.pairBean.address = address;
        this.pairBean.deviceType = deviceType;
        this.pairBean.loginKey = loginKey;
        this.pairBean.devId = devId;
        this.pairBean.isPaired = !TextUtils.isEmpty(devId);

        this.pairBean.uuid = uuid;
        this.pairBean.productId = productId;
        this.pairBean.devName = devName;
        this.pairBean.params = params;
        this.pairBean.isBind = isBind;
        this.pairBean.isShare = isShare;
    }

    @Override
    public void startUpgrade(String url, int hardwareVersion, String timestamp, OnBleUpgradeListener listener) {
        // Upgrades are unsupported, and the listener must be non-null.
        listener.onFail("error", "not support");
    }

    @Override
    public void disconnect2() {
        L.d(TAG, "connectDevice() called " + this + ",address = " + pairBean.address);
        // A second call during an active run is ignored, so only one handshake and one timeout
        // exist at a time.
        if (status.get() == STATUS_CONFIG_ING) {
            L.e(TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }

        Map<String, Object> params = pairBean.params;
        String ssid = "";
        String password = "";
        String token = "";
        String mac = "";
        if (params != null) {
            // The values must be Strings or the casts throw; missing keys give null.
            ssid = (String) params.get("ssid");
            password = (String) params.get("password");
            token = (String) params.get("token");
            mac = (String) params.get("mac");
        }
        // An empty ssid or token fails at once, before any connection; the password may be empty.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(token)) {
            notifyError("param error");
            return;
        }

        if (password == null) {
            password = "";
        }
        this.token = token;
        this.ssid = ssid;
        this.password = password;
        // A missing address only logs and returns: listeners get no callback and status stays
        // idle.
        if (TextUtils.isEmpty(this.pairBean.address)) {
            L.e(TAG, "checkAddress: address is null,");
            return;
        }
        startConnect();
    }

    private void startConnect() {
        // Set before any asynchronous work so that disconnect2 and isOnline see the run as active.
        status.set(STATUS_CONFIG_ING);
        errorCode = "";
        configStartTime = System.currentTimeMillis();
        lastActiveTime = System.currentTimeMillis();

        BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(token, false);
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
        BleWifiStatHelper.INSTANCE.onConfigStatEventStart(token, false);
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3 * 1000)
                .build();
        // Timeout with error code 106; it only fires if no terminal path has cleared the handler
        // within 80 seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorCode = "106";
                notifyError("time out");
            }
        }, CONFIG_TIMEOUT_MS);

        BleClient.getInstance().getClient().connect(pairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                onConnectResult(code, data);
            }

            private void onConnectResult(int code, BleGattProfile data) {
                lastActiveTime = System.currentTimeMillis();

                // Zero is success; any other code fails with 101, as does a missing service.
                if (code == 0) {
                    BleGattService gattService = data.getService(serviceUuid);
                    if (gattService == null) {
                        errorCode = "101";
                        notifyError("pro file is null");
                        return;
                    }

                    List<BleGattCharacter> allCharacter = gattService.getCharacters();
                    boolean hasWriteCharacter = false;
                    boolean hasNotifyCharacter = false;
                    // Both characteristics must be found on the service; extra characteristics are
                    // ignored.
                    for (BleGattCharacter character : allCharacter) {
                        if (character.getUuid().equals(writeUuid)) {
                            hasWriteCharacter = true;
                        } else if (character.getUuid().equals(notifyUuid)) {
                            hasNotifyCharacter = true;
                        }
                    }
                    if (hasWriteCharacter && hasNotifyCharacter) {
                        subscribeNotify();
                    } else {
                        errorCode = "102";
                        notifyError("character error");
                    }
                } else {
                    errorCode = "101";
                    notifyError("connect error");
                }
            }
        });
    }

    private void subscribeNotify() {
        BleClient.getInstance().getClient().notify(pairBean.address, serviceUuid, notifyUuid, new BleNotifyResponse() {
            @Override
            public void onNotify(String address, UUID service, UUID character, byte[] value) {
                L.d(TAG, "onNotify() called with: value = [" + HexUtil.bytesToHexString(value) + "]");
                // Frames are 0x55 0xAA, version, command at index 3, two length bytes at 4 and 5,
                // payload from 6, then one checksum byte; shorter notifications can only be
                // continuations.
                if (value.length > 5) {
                    byte cmd = value[3];

                    int dataLen;
                    // A first frame restarts reassembly by clearing receiveBuffer, which drops any
                    // unfinished earlier frame.
                    if ((cmd & 0xff) == 0xe0) {
                        // Precedence makes the +1 apply to the low byte alone: value[4]=0x00 and
                        // value[5]=0x10 give dataLen 17, payload plus checksum. pendingLength is
                        // 17 minus the bytes subByte returned from this notification.
                        dataLen = value[4] & 0xff00 | (value[5] & 0xff) + 1;

                        byte[] packet = ByteUtils.subByte(value, 6, dataLen);
                        pendingLength = dataLen - packet.length;

                        receiveBuffer.clear();
                        receiveBuffer.add(value);

                    } else if ((cmd & 0xff) == 0xe1) {
                        dataLen = value[4] & 0xff00 | (value[5] & 0xff) + 1;

                        byte[] dataValue = ByteUtils.subByte(value, 6, dataLen);
                        pendingLength = dataLen - dataValue.length;

                        receiveBuffer.clear();
                        receiveBuffer.add(value);

                    } else if (pendingLength > 0) {
                        receiveBuffer.add(value);
                        pendingLength -= value.length;
                    }

                } else if (pendingLength > 0) {
                    receiveBuffer.add(value);
                    pendingLength -= value.length;
                }

                // Once the expected bytes have arrived, the stored notifications are joined and
                // parsed as one frame. The header and checksum are included, and handleResponse
                // reads the same offsets.
                if (pendingLength <= 0 && receiveBuffer.size() > 0) {
                    byte[] packet = ByteUtils.mergeByteList(receiveBuffer);
                    receiveBuffer.clear();

                    handleResponse(packet);

                    // Reset after handling so overshoot from the last chunk cannot carry into the
                    // next frame.
                    pendingLength = 0;
                }
            }

            @Override
            public void onResponse(int code) {
                if (code == 0) {
                    // The key request is only sent once notifications are enabled, so the reply
                    // cannot be missed.
                    scheduleConfigCommand();
                } else {
                    errorCode = "103";
                    notifyError(" notify error");
                }
            }
        });
    }

    private void scheduleConfigCommand() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendKeyRequest();
            }
        }, RETRY_DELAY_MS);
    }

    private void sendKeyRequest() {
        byte[] key = SEED_BYTES;
        byte[] magic = new byte[]{0x55, (byte) 0xaa};
        byte[] version = new byte[]{0x00};
        byte[] command = new byte[]{(byte) 0xe0};

        // Payload is SEED_BYTES encrypted with AES_KEY, and the length field holds the encrypted
        // size.
        byte[] val = AESUtil.encrypt(key, AES_KEY);

        // 长度
        byte[] len = ByteUtils.intToByte2(val.length);

        List<byte[]> bufList = new ArrayList<>();
        bufList.add(magic);
        bufList.add(version);
        bufList.add(command);
        bufList.add(len);
        bufList.add(val);
        byte[] cmdBuf = ByteUtils.mergeByteList(bufList);

        // Checksum is the low byte of the sum of all unsigned bytes: a sum of 479 gives 479 % 256
        // = 223 (0xDF).
        int sum = 0;
        for (byte b : cmdBuf) {
            sum += b & 0xff;
        }
        byte[] ckBuf = new byte[]{(byte) (sum % 256)};
        byte[] cmd = ByteUtils.mergeBytes(cmdBuf, ckBuf);

        L.d(TAG, "config: cmd = " + ByteUtils.bytesToHexString(cmd));
        // Frames over 20 bytes go out in chunks.
        sendPacket(cmd);
    }

    /**
     * Expects a complete frame; fragments shorter than five bytes are ignored.
     */
    private void handleResponse(byte[] dataValue) {
        if (dataValue.length < 5) {
            return;
        }
        int cmd = dataValue[3] & 0xff;
        if (cmd == 0xe0) {
            // Big-endian payload length; unlike onNotify, this count leaves out the checksum.
            int len = dataValue[4] & 0xff00 | dataValue[5] & 0xff;

            byte[] packet = ByteUtils.subByte(dataValue, 6, len);
            byte[] data = AESUtil.decrypt(packet, AES_KEY);
            // Decrypting the reply and XORing with SEED_BYTES gives six bytes from the device.
            byte[] randomKey = xorBytes(data, SEED_BYTES);

            byte[] tokenBuf = ByteUtils.mergeBytes(randomKey, AES_KEY);
            // The session key is 16 bytes, filled from the random bytes followed by AES_KEY.
            sessionKey = new byte[16];

            ByteCopyUtils.copy(tokenBuf, sessionKey);

            // Short pause before the credential frame, which is encrypted with the new session
            // key.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWifiConfig();
                }
            }, 1000L);
        } else if (cmd == 0xe1) {
            int len = dataValue[4] & 0xff00 | dataValue[5] & 0xff;

            byte[] packet = ByteUtils.subByte(dataValue, 6, len);
            byte[] data = AESUtil.decrypt(packet, sessionKey);

            L.e(TAG, "parase 0xE1 onNotify: data = " + ByteUtils.bytesToHexString(data));

            // Only a decrypted single 0x00 byte counts as accepted; anything else fails with code
            // 107.
            if (Arrays.equals(data, new byte[]{0x00})) {
                disconnectAndCheck();
            } else {
                errorCode = "107";
                notifyError("parse not right");
            }
        }
    }

    private void disconnectAndCheck() {
        lastActiveTime = System.currentTimeMillis();

        // The device is told to disconnect here, and the run then continues through cloud polling;
        // status stays active.
        BleClient.getInstance().getClient().disconnect(pairBean.address);

        handler.postDelayed(checkResultTask, DISCONNECT_DELAY_MS);
    }

    /**
     * Builds the same frame layout as the key request, with command 0xE1. The payload is a JSON
     * object with keys ssid, passwd and token, encrypted with sessionKey.
     */
    private void sendWifiConfig() {
        byte[] magic = new byte[]{0x55, (byte) 0xaa};
        byte[] version = new byte[]{0x00};
        byte[] command = new byte[]{(byte) 0xe1};

        Map<String, String> params = new HashMap<>();

        params.put("ssid", ssid);
        params.put("passwd", password);
        params.put("token", token);

        JSONObject json = new JSONObject(params);
        byte[] json_parm = ByteUtils.stringToByte(json.toString());
        byte[] encrypt_params = AESUtil.encrypt(json_parm, sessionKey);

        // 长度
        byte[] len = ByteUtils.intToByte2(encrypt_params.length);

        List<byte[]> bufList = new ArrayList<>();
        bufList.add(magic);
        bufList.add(version);
        bufList.add(command);
        bufList.add(len);
        bufList.add(encrypt_params);
        byte[] cmdBuf = ByteUtils.mergeByteList(bufList);

        int sum = 0;
        for (byte b : cmdBuf) {
            sum += b & 0xff;
        }
        byte[] ckBuf = new byte[]{(byte) (sum % 256)};
        byte[] cmd = ByteUtils.mergeBytes(cmdBuf, ckBuf);

        sendPacket(cmd);
    }

    /**
     * The result is always six bytes; the loop follows array1's length, so a longer array1, or a
     * shorter array2, throws ArrayIndexOutOfBoundsException.
     */
    private byte[] xorBytes(byte[] array1, byte[] array2) {
        byte[] result = new byte[6];
        for (int i = 0; i < array1.length; i++) {
            result[i] = (byte) (array1[i] ^ array2[i]);
        }
        return result;
    }

    private void sendPacket(byte[] data) {
        // 20 bytes is the chunk size: a 35-byte frame is sent as 20 bytes, then 15.
        if (data.length > 20) {
            pendingChunks = new ArrayList<>(Arrays.asList(ByteUtils.splitByteByLength(data, 20)));
            sendNextChunk();
        } else {
            writeChunk(data);
        }
    }

    private void sendNextChunk() {
        if (pendingChunks != null && pendingChunks.size() > 0) {
            // Chunks are removed in order, and an empty or null queue ends the chain.
            byte[] packet = pendingChunks.remove(0);
            writeChunk(packet);
        }
    }

    private void writeChunk(final byte[] data) {
        L.d(TAG, "sendPeData: write = " + HexUtil.bytesToHexString(data));
        // Each successful write starts the next chunk, so writes never overlap. A single-packet
        // write also calls sendNextChunk, which does nothing once pendingChunks is empty.
        BleClient.getInstance().getClient().write(pairBean.address, serviceUuid, writeUuid, data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.d(TAG, "onResponse: code = " + code);
                if (code == 0) {
                    sendNextChunk();
                } else {
                    // Any failed write ends the whole run.
                    notifyError("send per data Error " + ByteUtils.bytesToHexString(data));
                }
            }
        });
    }

    /**
     * Common failure exit: it resets status, disconnects, clears all pending delayed work and
     * records errorCode. The caller sets errorCode first, otherwise the previous value or "" is
     * used.
     */
    private void notifyError(String msg) {
        L.e(TAG, "notifyError: msg = " + msg);

        status.set(STATUS_IDLE);
        //断开连接
        BleClient.getInstance().getClient().disconnect(pairBean.address);

        // Removes the timeout and any queued key request, credential send or cloud lookup, so
        // nothing runs after failure.
        handler.removeCallbacksAndMessages(null);

        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, errorCode);
        BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, errorCode, false);

        List<DeviceCallback> callbacks;
        synchronized (listeners) {
            // Listeners get a snapshot, with code "-1" and the message.
            callbacks = new ArrayList<>(listeners);
            for (DeviceCallback callback : callbacks) {
                callback.onReportResult(pairBean.devId, pairBean.uuid, pairBean.devName, pairBean.isForce,
                        String.valueOf(-1), msg, null);
            }
            callbacks.clear();
        }
    }

    /**
     * Cloud lookup, repeated every RETRY_DELAY_MS until a device is online, the token expires or
     * the timeout fires.
     */
    private void checkResult() {
        L.i(TAG, "checkResult: ");
        // token-end
        String tokenEnd = token;
        // Tokens of ten or more characters are cut to their characters at index 2 to 9:
        // "abcdefghijkl" becomes "cdefghij". Shorter tokens are sent whole.
        if (tokenEnd.length() >= 10) {
            tokenEnd = tokenEnd.substring(2, 10);
        }
        business.fetchDevConfigByToken(tokenEnd, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                onSuccessResult(bizResponse, bizResult, apiName);
            }

            public void onSuccessResult(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                // Results that arrive after a failure or cancel are ignored, since the run has
                // already ended.
                if (isIdle()) {
                    return;
                }
                ArrayList<GwDevResp> result = bizResult.getSuccessDevices();
                if (result == null) {
                    result = new ArrayList<>();
                }
                L.i(TAG, "onCheckResult  size = " + result.size());
                if (result.size() > 0) {
                    // Only the first reported device is checked; an offline device means another
                    // lookup.
                    if (result.get(0).isOnline) {
                        queryDevice(result.get(0).getId());
                    } else {
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                        handler.postDelayed(checkResultTask, RETRY_DELAY_MS);
                    }
                } else {
                    handler.postDelayed(checkResultTask, RETRY_DELAY_MS);
                }
            }

            @Override
            public void onFailure(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                onFailureResult(bizResponse, bizResult, apiName);
            }

            public void onFailureResult(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                if (isIdle()) {
                    return;
                }

                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");

                // Only the "EXPIRE" error code ends the run (code 108); other errors retry.
                if (!TextUtils.equals(bizResponse.getErrorCode(), "EXPIRE")) {
                    handler.postDelayed(checkResultTask, RETRY_DELAY_MS);
                } else {
                    errorCode = "108";
                    notifyError("token check error msg = " + bizResponse.getErrorMsg() + ", code = " + bizResponse.getErrorCode());
                }
            }
        });
    }

    private boolean isIdle() {
        return status.get() == STATUS_IDLE;
    }

    private void queryDevice(final String devId) {
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");

        // The device is queried for its final id and name before success is reported.
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                if (isIdle()) {
                    return;
                }
                pairBean.devId = result.getDevId();
                pairBean.devName = result.getName();

                business.updateLocation(pairBean.devId);

                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);

                notifySuccess(result);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // A failed query goes back to token polling rather than failing the run.
                if (isIdle()) {
                    return;
                }

                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                handler.postDelayed(checkResultTask, RETRY_DELAY_MS);
            }
        });
    }

    /**
     * Common success exit: it marks idle, cancels the timeout and pending retries, and records the
     * time taken.
     */
    private void notifySuccess(DeviceBean result) {
        lastActiveTime = System.currentTimeMillis();
        status.set(STATUS_IDLE);
        handler.removeCallbacksAndMessages(null);

        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
        // The cast applies to the millisecond difference before the division: 45,300 ms gives 45
        // seconds.
        int costTime = (int) (System.currentTimeMillis() - configStartTime) / 1000;
        BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, costTime, false);

        List<DeviceCallback> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<>(listeners);
            for (DeviceCallback callback : callbacks) {
                callback.onDeviceUpdate(pairBean.uuid, result);
            }
            callbacks.clear();
        }
    }

    /**
     * A single shared instance, so the same task is reposted for each retry and
     * removeCallbacksAndMessages cancels it.
     */
    public Runnable checkResultTask = new Runnable() {
        @Override
        public void run() {
            checkResult();
        }
    };

    @Override
    public void sendRawData(byte[] data, IResultCallback callback) {
        if (callback != null) {
            callback.onError("error", "not support");
        }
    }

    @Override
    public void unbind(IResultCallback callback) {
        // Unbinding goes through resetFactory and gets the same "not support" error.
        resetFactory(callback);
    }

    @Override
    public void resetFactory(IResultCallback bleCallback) {
        bleCallback.onError("error", "not support");
    }

    @Override
    public void sendCommand(String cmd, String data, IResultCallback callback) {
        callback.onError("error", "not support");
    }

    @Override
    public void sendController(ControllerBean bean) {

    }

    /**
     * Cancels an active run by failing it with code 100; listeners still get the failure callback.
     */
    @Override
    public void reconnect() {
        errorCode = "100";
        notifyError("cancel config");
    }

    @Override
    public void connectDevice2() {
        // Only disconnects the link; status and pending handler tasks are unchanged.
        BleClient.getInstance().getClient().disconnect(pairBean.address);
    }

    @Override
    public boolean isConnected() {
        // Always false, since this channel keeps no link after provisioning.
        return false;
    }

    @Override
    public boolean isOnline() {
        // True only while a provisioning run is active, not when a link exists.
        return status.get() == STATUS_CONFIG_ING;
    }

    @Override
    public void addTransferListener(OnBleDataTransferListener listener) {

    }

    @Override
    public void removeTransferListener(OnBleDataTransferListener listener) {

    }

    @Override
    public BLEDpResponseBean getLastDpResponse() {
        // A new empty bean on each call; no responses are recorded here.
        return new BLEDpResponseBean();
    }

    @Override
    public void addStateListener(DeviceCallback callback) {
        // Null and duplicate listeners are ignored.
        if (callback != null && !listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    @Override
    public void removeStateListener(DeviceCallback callback) {
        listeners.remove(callback);
    }

    @Override
    public int startRssiQuery(final BleRssiListener rssiListener) {
        // Asynchronous; the listener gets success and the value later, and 0 is returned at once.
        BleClient.getInstance().getClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                onResult(code, data);
            }

            private void onResult(int code, Integer data) {
                if (rssiListener != null) {
                    rssiListener.onResult(code == 0, data);
                }
            }
        });
        return 0;
    }

    @Override
    public void unbindDevice() {

    }

    @Override
    public void resetDevice() {

    }

    @Override
    public void addDataChannelListener(DataChannelListener listener) {
        // Data channels are unsupported; the listener must be non-null.
        listener.onFail(-1, "not support");
    }

    @Override
    public void close() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void stopActivator() {

    }

    @Override
    public String getDevId() {
        // After success these return the id and name from the device query, not the configured
        // values.
        return pairBean.devId;
    }

    @Override
    public String getDevName() {
        return pairBean.devName;
    }

    @Override
    public String getUuid() {
        return pairBean.uuid;
    }

    @Override
    public int getConnectType() {
        return pairBean.deviceType;
    }

    @Override
    public long getLastActiveTime() {
        return lastActiveTime;
    }

}
