/*
 * Runs one Bluetooth LE Wi-Fi provisioning session behind the BleDevice interface; many of the
 * other BleDevice methods report "not support" or do nothing. disconnect2 takes ssid, password and
 * token from the params stored by startActivator and connects. It then checks that the service has
 * both the write and notify characteristics, subscribes to notifications and sends a 0xE0
 * key-exchange frame. The device's 0xE0 reply yields a session key, which encrypts a 0xE1 frame
 * carrying the credentials as JSON. A one-byte zero 0xE1 reply leads to dropping the link and
 * polling the cloud by token until a device is online, then fetching it and calling
 * onConfigSuccess. The status flag, the main-thread handler and the reassembly and chunk fields
 * are shared by all these callbacks, and any failure, including an 80-second timeout, ends in
 * notifyError.
 */
package com.tuya.sdk.bluetooth;

import android.annotation.TargetApi;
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
import com.tuya.sdk.blelib.utils.StringUtils;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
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
 * Requires API level 18, the Android level that introduced the Bluetooth LE GATT client APIs this
 * class drives.
 */
@TargetApi(18)
public class BleWifiConfigController implements BleDevice {
    public static final String TAG = "tyble_WifiV1Controller";
    /**
     * Six bytes that are encrypted with AES_KEY to form the 0xE0 request payload, and are XORed
     * with the device's decrypted 0xE0 reply when the session key is derived; being static, they
     * are shared by every instance.
     */
    public static byte[] MASK_KEY = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
    // Device key; supply the real value.
    public static byte[] AES_KEY = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * Idle covers both "never started" and "ended"; late asynchronous callbacks check it through
     * isIdle and return early once a session has ended.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONFIGURING = 1;
    public static final long RECONNECT_DELAY_MS = 4000L;
    public static final long POLL_DELAY_MS = 2000L;
    /**
     * 80 * 1000 = 80,000 ms, the overall limit armed in startConnection for the whole session,
     * cloud polling included.
     */
    public static final long CONFIG_TIMEOUT_MS = 80L * 1000L;
    /**
     * Copy-on-write so listeners can be added while a notification loop is iterating.
     */
    public final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();
    public String token = "";
    /**
     * Null until the device's 0xE0 reply is handled; sendWifiCredentials and the 0xE1 reply both
     * use it.
     */
    public byte[] sessionKey;
    public String ssid = "";
    public String password = "";
    /**
     * Bytes still owed for a notification frame split across several packets; zero or less means
     * the buffered packets form a complete frame.
     */
    public int remainingBytes = 0;
    /**
     * Queue of up to 20-byte pieces of the frame being written, consumed one at a time as each
     * write succeeds.
     */
    public List<byte[]> pendingChunks;
    public List<byte[]> receiveBuffer = new ArrayList<>();
    public AtomicInteger status = new AtomicInteger(STATUS_IDLE);
    public PairBean pairBean;
    public BleDeviceBusiness configApi;
    /**
     * Code passed to the statistics helper on failure; each failure path stores it before calling
     * notifyError.
     */
    public String errorCode = "";
    /**
     * Refreshed on connect, on each protocol step and on success, and reported by getStartTime.
     */
    public long lastActivityTime = 0L;
    /**
     * All delayed steps and the timeout run on the main thread, so
     * removeCallbacksAndMessages(null) on this handler cancels every pending step at once.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public UUID serviceUuid = UUID.fromString("00001000-7475-7961-626c-636f6e666967");
    public UUID writeUuid = UUID.fromString("00001001-7475-7961-626c-636f6e666967");
    public UUID notifyUuid = UUID.fromString("00001002-7475-7961-626c-636f6e666967");
    /**
     * Used only to compute the session duration in seconds reported on success.
     */
    public long configStartTime = 0L;

    {
        // Instance initializer: it runs before any constructor body, so pairBean and configApi are
        // never null when other methods run.
        this.configApi = new BleDeviceBusiness();
        this.pairBean = new PairBean();
    }

    /**
     * Sets the status to configuring before any asynchronous work, so a second disconnect2 call is
     * rejected while this session runs.
     */
    private void startConnection() {
        status.set(STATUS_CONFIGURING);
        errorCode = "";
        configStartTime = System.currentTimeMillis();
        lastActivityTime = System.currentTimeMillis();
        BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(token, false);
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
        BleWifiStatHelper.INSTANCE.onConfigStatEventStart(token, false);
        // Up to 3 connect attempts of 10 s each, and up to 3 service-discovery attempts of 3 s
        // each.
        BleConnectOptions opts = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3000)
                .build();
        // Session-wide timeout; it is cancelled only when notifySuccess or notifyError clears the
        // handler, so it also caps cloud polling.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorCode = "106";
                notifyError("time out");
            }
        }, CONFIG_TIMEOUT_MS);
        BleClient.getInstance().getClient().connect(pairBean.address, opts, new BleConnectResponse() {
            public void handleConnect(int code, BleGattProfile bleGattProfile) {
                lastActivityTime = System.currentTimeMillis();
                // A code of 0 means connected with services discovered; any other code ends the
                // session with error "101".
                if (code == 0) {
                    BleGattService service = bleGattProfile.getService(serviceUuid);
                    if (service == null) {
                        errorCode = "101";
                        notifyError("pro file is null");
                        return;
                    }
                    boolean writeOK = false;
                    boolean notifyOK = false;
                    // Both the write and notify characteristics must be present in the service; a
                    // missing one ends the session with "102".
                    for (BleGattCharacter character : service.getCharacters()) {
                        if (character.getUuid().equals(writeUuid)) {
                            writeOK = true;
                        } else if (character.getUuid().equals(notifyUuid)) {
                            notifyOK = true;
                        }
                    }
                    if (writeOK && notifyOK) {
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

            @Override
            public void onResponse(int code, BleGattProfile bleGattProfile) {
                handleConnect(code, bleGattProfile);
            }
        });
    }

    /**
     * Despite the name, this waits POLL_DELAY_MS (2 s) after notifications are enabled and then
     * sends the 0xE0 key-exchange frame.
     */
    private void scheduleResultCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendKeyExchange();
            }
        }, POLL_DELAY_MS);
    }

    /**
     * Always returns 6 bytes; a must be at most 6 bytes long and b at least as long as a. Byte by
     * byte, for example 0x11 ^ 0x01 = 0x10.
     */
    private byte[] xorBytes(byte[] a, byte[] b) {
        byte[] result = new byte[6];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * The status goes idle first so that any callback still in flight returns early; the link is
     * dropped and every pending handler task, including the timeout and polling, is cancelled
     * before stats and listeners are told.
     */
    private void notifyError(String msg) {
        L.e(TAG, "notifyError: msg = " + msg);
        status.set(STATUS_IDLE);
        BleClient.getInstance().getClient().disconnect(pairBean.address);
        handler.removeCallbacksAndMessages(null);
        // failureDetail holds the last cloud error seen while polling, so it adds detail only for
        // failures reached after the BLE phase.
        if (StringUtils.isNotBlank(failureDetail)) {
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, errorCode, failureDetail);
        } else {
            BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, errorCode);
        }
        BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(token, errorCode, false);
        // Listeners are iterated over a copy, so a listener that registers another during onError
        // does not change this loop; the error code passed is always -1.
        synchronized (listeners) {
            List<ConfigListener> snapshot = new ArrayList<>(listeners);
            for (ConfigListener listener : snapshot) {
                listener.onError(pairBean.devId, pairBean.uuid, pairBean.devName, pairBean.isForce, -1, msg, null);
            }
            snapshot.clear();
        }
    }

    private void notifySuccess(DeviceBean deviceBean) {
        lastActivityTime = System.currentTimeMillis();
        status.set(STATUS_IDLE);
        handler.removeCallbacksAndMessages(null);
        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
        // Integer division truncates: 45,300 ms since configStartTime gives 45 seconds.
        int duration = (int) (System.currentTimeMillis() - configStartTime) / 1000;
        BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(token, duration, false);
        synchronized (listeners) {
            List<ConfigListener> snapshot = new ArrayList<>(listeners);
            for (ConfigListener listener : snapshot) {
                listener.onConfigSuccess(pairBean.uuid, deviceBean);
            }
            snapshot.clear();
        }
    }

    private void subscribeNotify() {
        // Notifications may arrive split into several packets; this callback reassembles them into
        // one frame before handleNotify parses it.
        BleClient.getInstance().getClient().notify(pairBean.address, serviceUuid, notifyUuid, new BleNotifyResponse() {
            @Override
            public void onNotify(String mac, UUID service, UUID character, byte[] value) {
                L.d(TAG, "onNotify() called with: value = [" + ByteUtils.bytesToHexString(value) + "]");
                // A packet longer than 5 bytes may start a frame: bytes 0-1 are the header, byte 3
                // the command and bytes 4-5 the payload length.
                if (value.length > 5) {
                    int cmd = value[3] & 0xFF;
                    byte[] payload;
                    if (cmd == 0xE0) {
                        // For a first packet, the length bytes 00 10 give 16 + 1 = 17, the payload
                        // plus the trailing checksum byte; remainingBytes is 17 minus what subByte
                        // returned from this packet.
                        int totalLen = (value[5] & 0xFF) + 1 | value[4] & 0xFF00;
                        payload = ByteUtils.subByte(value, 6, totalLen);
                        remainingBytes = totalLen - payload.length;
                        // A new frame start discards any partly reassembled frame.
                        receiveBuffer.clear();
                        receiveBuffer.add(value);
                    } else if (cmd == 0xE1) {
                        int totalLen = (value[5] & 0xFF) + 1 | value[4] & 0xFF00;
                        payload = ByteUtils.subByte(value, 6, totalLen);
                        remainingBytes = totalLen - payload.length;
                        receiveBuffer.clear();
                        receiveBuffer.add(value);
                    } else if (remainingBytes > 0) {
                        receiveBuffer.add(value);
                        remainingBytes -= value.length;
                    }
                } else if (remainingBytes > 0) {
                    receiveBuffer.add(value);
                    remainingBytes -= value.length;
                }
                // The merged frame still begins with the first packet's header, so handleNotify
                // can read the same offsets.
                if (remainingBytes <= 0 && receiveBuffer.size() > 0) {
                    byte[] merged = ByteUtils.mergeByteList(receiveBuffer);
                    receiveBuffer.clear();
                    handleNotify(merged);
                    remainingBytes = 0;
                }
            }

            @Override
            public void onResponse(int i) {
                if (i == 0) {
                    scheduleResultCheck();
                } else {
                    errorCode = "103";
                    notifyError(" notify error");
                }
            }
        });
    }

    private void handleNotify(byte[] data) {
        // Frames under 5 bytes are ignored; other commands fall through both branches with no
        // effect.
        if (data.length < 5) return;
        int cmd = data[3] & 0xFF;
        if (cmd == 0xE0) {
            // Here the length has no +1: bytes 00 10 give a payload of 16 bytes starting at offset
            // 6, leaving out the checksum.
            int payloadLen = (data[5] & 0xFF) | (data[4] & 0xFF00);
            byte[] payload = ByteUtils.subByte(data, 6, payloadLen);
            // The device's reply is decrypted with the static key and XORed with MASK_KEY;
            // ByteCopyUtils then fills the 16-byte sessionKey from the 6-byte result followed by
            // AES_KEY.
            byte[] decrypted = AESUtil.decrypt(payload, AES_KEY);
            decrypted = xorBytes(decrypted, MASK_KEY);
            sessionKey = new byte[16];
            ByteCopyUtils.copy(ByteUtils.mergeBytes(decrypted, AES_KEY), sessionKey);
            // Credentials are sent 1 s later on the handler, so notifyError can still cancel them
            // before they go out.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWifiCredentials();
                }
            }, 1000L);
        } else if (cmd == 0xE1) {
            int payloadLen = (data[5] & 0xFF) | (data[4] & 0xFF00);
            byte[] payload = ByteUtils.subByte(data, 6, payloadLen);
            // The 0xE1 reply is decrypted with the session key; only a result of exactly one zero
            // byte counts as success, and anything else ends with "107".
            byte[] decrypted = AESUtil.decrypt(payload, sessionKey);
            L.e(TAG, "parase 0xE1 onNotify: data = " + ByteUtils.bytesToHexString(decrypted));
            byte[] expected = new byte[1];
            if (Arrays.equals(decrypted, expected)) {
                disconnectAndRecheck();
            } else {
                errorCode = "107";
                notifyError("parse not right");
            }
        }
    }

    /**
     * The device accepted the credentials, so the BLE link is dropped and cloud polling starts
     * after 4 s; the session timeout stays armed throughout.
     */
    private void disconnectAndRecheck() {
        lastActivityTime = System.currentTimeMillis();
        BleClient.getInstance().getClient().disconnect(pairBean.address);
        handler.postDelayed(checkResultTask, RECONNECT_DELAY_MS);
    }

    /**
     * Frame layout: 55 AA, a zero byte, the command 0xE0, two length bytes (read by the device as
     * bytes 4-5), the encrypted MASK_KEY, then a one-byte checksum.
     */
    private void sendKeyExchange() {
        byte[] cmd = new byte[2];
        cmd[0] = 0x55;
        cmd[1] = (byte) 0xAA;
        byte[] reserved = new byte[1];
        reserved[0] = 0;
        byte[] cmdType = new byte[1];
        cmdType[0] = (byte) 0xE0;
        List<byte[]> items = new ArrayList<>();
        items.add(cmd);
        items.add(reserved);
        items.add(cmdType);
        byte[] encrypted = AESUtil.encrypt(MASK_KEY, AES_KEY);
        byte[] lengthBytes = ByteUtils.intToByte2(encrypted.length);
        items.add(lengthBytes);
        items.add(encrypted);
        byte[] body = ByteUtils.mergeByteList(items);
        // Checksum is the sum of the unsigned body bytes modulo 256; for example, a sum of 479
        // gives 479 % 256 = 223 (0xDF).
        int checksum = 0;
        for (byte b : body) {
            checksum += b & 0xFF;
        }
        byte[] checksumBytes = new byte[]{(byte) (checksum % 256)};
        byte[] finalData = ByteUtils.mergeBytes(body, checksumBytes);
        L.d(TAG, "config: cmd = " + ByteUtils.bytesToHexString(finalData));
        sendPacket(finalData);
    }

    /**
     * Uses the same frame layout as the key exchange, with command 0xE1 and a JSON body;
     * sessionKey must already be set by the 0xE0 reply.
     */
    private void sendWifiCredentials() {
        byte[] header = new byte[2];
        header[0] = 0x55;
        header[1] = (byte) 0xAA;
        byte[] versionByte = new byte[1];
        versionByte[0] = 0;
        byte[] cmdType = new byte[1];
        cmdType[0] = (byte) 0xE1;
        List<byte[]> items = new ArrayList<>();
        items.add(header);
        items.add(versionByte);
        items.add(cmdType);
        // JSON keys are ssid, passwd and token; a HashMap gives no fixed key order in the output.
        Map<String, String> credentials = new HashMap<>();
        credentials.put("ssid", ssid);
        credentials.put("passwd", password);
        credentials.put("token", token);
        JSONObject json = new JSONObject(credentials);
        byte[] plainData = ByteUtils.stringToByte(json.toString());
        byte[] encrypted = AESUtil.encrypt(plainData, sessionKey);
        byte[] lengthBytes = ByteUtils.intToByte2(encrypted.length);
        items.add(lengthBytes);
        items.add(encrypted);
        byte[] body = ByteUtils.mergeByteList(items);
        int checksum = 0;
        for (byte b : body) {
            checksum += b & 0xFF;
        }
        byte[] checksumBytes = new byte[]{(byte) (checksum % 256)};
        byte[] finalData = ByteUtils.mergeBytes(body, checksumBytes);
        sendPacket(finalData);
    }

    /**
     * 20 bytes is the default BLE write payload (23-byte ATT MTU minus 3). A new call replaces any
     * chunks still queued.
     */
    private void sendPacket(byte[] data) {
        if (data.length > 20) {
            byte[][] chunks = ByteUtils.splitByteByLength(data, 20);
            pendingChunks = new ArrayList<>(Arrays.asList(chunks));
            sendNextChunk();
        } else {
            writeChunk(data);
        }
    }

    private void sendNextChunk() {
        if (pendingChunks != null && pendingChunks.size() > 0) {
            byte[] chunk = pendingChunks.remove(0);
            writeChunk(chunk);
        }
    }

    /**
     * Chunks are written strictly one after another: the next is sent only from a successful write
     * response, and any non-zero code ends the session.
     */
    private void writeChunk(final byte[] chunk) {
        L.d(TAG, "sendPeData: write = " + ByteUtils.bytesToHexString(chunk));
        BleClient.getInstance().getClient().write(pairBean.address, serviceUuid, writeUuid, chunk, new BleWriteResponse() {
            @Override
            public void onResponse(int i) {
                L.d(TAG, "onResponse: code = " + i);
                if (i == 0) {
                    sendNextChunk();
                } else {
                    notifyError("send per data Error " + ByteUtils.bytesToHexString(chunk));
                }
            }
        });
    }

    /**
     * Cleared at the start of each poll and set to the cloud error code when a poll fails.
     */
    public String failureDetail = null;

    /**
     * One shared Runnable, so every repost of the poll reuses the same object and the handler
     * clear cancels it.
     */
    public Runnable checkResultTask = new Runnable() {
        @Override
        public void run() {
            checkResult();
        }
    };

    /**
     * Polls the cloud for a device bound with the current token, and reposts itself every 2 s
     * until success, an EXPIRE error or the timeout.
     */
    private void checkResult() {
        L.i(TAG, "checkResult: ");
        failureDetail = null;
        String shortToken = token;
        // Tokens of 10 or more characters are shortened to characters 2-9; for example,
        // "AB12345678XY" becomes "12345678". Shorter tokens are sent whole.
        if (token.length() >= 10) {
            shortToken = token.substring(2, 10);
        }
        configApi.getDeviceByToken(shortToken, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, ConfigDevResp configDevResp, String tag) {
                handleCheckResult(businessResponse, configDevResp, tag);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, ConfigDevResp configDevResp, String tag) {
                handleCheckError(businessResponse, configDevResp, tag);
            }

            private void handleCheckError(BusinessResponse bizResponse, ConfigDevResp result, String errorMsg) {
                // A poll that answers after the session ended is ignored.
                if (isIdle()) return;
                failureDetail = bizResponse.getErrorCode();
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
                // Any cloud error other than "EXPIRE" is treated as temporary and retried after 2
                // s; EXPIRE ends the session with that code.
                if (!TextUtils.equals(bizResponse.getErrorCode(), "EXPIRE")) {
                    handler.postDelayed(checkResultTask, POLL_DELAY_MS);
                } else {
                    errorCode = bizResponse.getErrorCode();
                    notifyError("token check error msg = " + bizResponse.getErrorMsg() + ", code = " + bizResponse.getErrorCode());
                }
            }

            private void handleCheckResult(BusinessResponse bizResponse, ConfigDevResp result, String tag) {
                if (isIdle()) return;
                // Only the first returned device is checked; an empty or null list, or an offline
                // device, means another poll in 2 s.
                ArrayList<GwDevResp> devices = result.getSuccessDevices();
                if (devices == null) devices = new ArrayList<>();
                L.i(TAG, "onCheckResult  size = " + devices.size());
                if (devices.size() > 0) {
                    if (devices.get(0).isOnline) {
                        queryDevice(devices.get(0).getId());
                    } else {
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                        handler.postDelayed(checkResultTask, POLL_DELAY_MS);
                    }
                } else {
                    handler.postDelayed(checkResultTask, POLL_DELAY_MS);
                }
            }
        });
    }

    private boolean isIdle() {
        return status.get() == STATUS_IDLE;
    }

    /**
     * Fetches the full device record; on success it stores id and name, updates the gateway
     * location, announces the added device to the home and reports success. Errors resume polling.
     */
    private void queryDevice(String devId) {
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                if (isIdle()) return;
                pairBean.devId = deviceBean.getDevId();
                pairBean.devName = deviceBean.getName();
                configApi.updateGatewayLocation(pairBean.devId);
                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), pairBean.devId);
                notifySuccess(deviceBean);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (isIdle()) return;
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                handler.postDelayed(checkResultTask, POLL_DELAY_MS);
            }
        });
    }

    @Override
    public void upgradeDevice(String devId, int channel, String filePath, OnBleUpgradeListener onBleUpgradeListener) {
        onBleUpgradeListener.onFail("error", "not support");
    }

    @Override
    public void queryInfo(IResultCallback iResultCallback) {
        connect2(iResultCallback);
    }

    @Override
    public void writeBytes(byte[] bytes, IResultCallback iResultCallback) {
        if (iResultCallback != null)
            iResultCallback.onError("error", "not support");
    }

    @Override
    public int getRetryCount() {
        return -1;
    }

    @Override
    public void pairDevice(String param, String value, IResultCallback iResultCallback) {
        iResultCallback.onError("error", "not support");
    }

    @Override
    public void sendDpList(List<String> list, IResultCallback iResultCallback) {

    }

    @Override
    public void connect2(IResultCallback iResultCallback) {
        iResultCallback.onError("error", "not support");
    }

    @Override
    public void disconnect2() {
        L.d(TAG, "connectDevice() called " + this + ",address = " + pairBean.address);
        if (status.get() == STATUS_CONFIGURING) {
            L.e(TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }
        Map<String, Object> params = pairBean.params;
        String ssid = "";
        String password = "";
        String token = "";
        String mac = "";
        if (params != null) {
            // Param values are cast to String, so a non-String value throws ClassCastException;
            // missing keys give null.
            ssid = (String) params.get("ssid");
            password = (String) params.get("password");
            token = (String) params.get("token");
            mac = (String) params.get("mac");
        }
        // ssid and token are required; an empty password is allowed, and a missing one becomes "".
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
        // With no address the call only logs: no listener is told and the status stays idle.
        if (TextUtils.isEmpty(pairBean.address)) {
            L.e(TAG, "checkAddress: address is null,");
        } else {
            startConnection();
        }
    }

    @Override
    public void startActivator(boolean firstFlag, boolean secondFlag, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, boolean isBind, boolean isShare, Map<String, Object> params) {
        pairBean.address = address;
        pairBean.deviceType = deviceType;
        pairBean.loginKey = loginKey;
        pairBean.devId = devId;
        pairBean.isPaired = !TextUtils.isEmpty(devId);
        pairBean.uuid = uuid;
        pairBean.productId = productId;
        pairBean.devName = devName;
        pairBean.params = params;
        pairBean.isBind = isBind;
        pairBean.isShare = isShare;
    }

    @Override
    public void stopScan() {
    }

    @Override
    public void close() {
        errorCode = "100";
        notifyError("cancel config");
    }

    @Override
    public void open() {
    }

    @Override
    public void startPairing() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isPaired() {
        return status.get() == STATUS_CONFIGURING;
    }

    @Override
    public long getStartTime() {
        return lastActivityTime;
    }

    @Override
    public void stopActivator() {
    }

    @Override
    public void release() {
    }

    @Override
    public String getDeviceId() {
        return pairBean.devName;
    }

    @Override
    public void addController(ControllerBean controllerBean) {
    }

    @Override
    public void updateController(ControllerBean controllerBean) {
    }

    @Override
    public void removeConnectListener(ConfigListener connectListener) {
    }

    @Override
    public void addConnectListener(ConfigListener connectListener) {
        if (connectListener != null && !listeners.contains(connectListener)) {
            listeners.add(connectListener);
        }
    }

    @Override
    public void removeDataTransferListener(OnBleDataTransferListener onBleDataTransferListener) {
    }

    @Override
    public void addDataTransferListener(OnBleDataTransferListener onBleDataTransferListener) {
    }

    @Override
    public void resetDevice() {
        BleClient.getInstance().getClient().disconnect(pairBean.address);
    }

    @Override
    public BLEDpResponseBean getDpResponse() {
        return new BLEDpResponseBean();
    }

    @Override
    public void requestDp(int type, Map<String, Object> map, VoidCallback voidCallback) {

    }

    @Override
    public void sendDpCommand(int type, Map<String, Object> map, ObjectCallback objectCallback) {

    }

    @Override
    public void setDataChannelListener(DataChannelListener dataChannelListener) {
        dataChannelListener.onFail(-1, "not support");
    }

    @Override
    public void sendData(String data, int type, DataChannelListener dataChannelListener) {
        dataChannelListener.onFail(205201, "FUNCTION_NOT_SUPPORT");
    }

    @Override
    public int requestRssi(final BleRssiListener bleRssiListener) {
        BleClient.getInstance().getClient().readRssi(pairBean.address, new BleReadRssiResponse() {
            public void handleRssi(int code, Integer rssi) {
                if (bleRssiListener != null) {
                    bleRssiListener.onResult(code == 0, rssi);
                }
            }

            @Override
            public void onResponse(int code, Integer rssi) {
                handleRssi(code, rssi);
            }
        });
        return 0;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public void addDataListener(ActivatorCallback activatorCallback) {
    }

    @Override
    public void addStatusListener(ValueCallback valueCallback) {
    }

    @Override
    public void removeDataListener(ActivatorCallback activatorCallback) {
    }

    @Override
    public void removeStatusListener(ValueCallback valueCallback) {
    }

    @Override
    public String getUuid2() {
        return pairBean.devId;
    }

    @Override
    public String getUuid() {
        return pairBean.uuid;
    }

    @Override
    public int getState() {
        return pairBean.deviceType;
    }
}
