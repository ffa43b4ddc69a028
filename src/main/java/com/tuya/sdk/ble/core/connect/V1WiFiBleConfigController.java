/*
 * Provisions a device's Wi-Fi over BLE. It connects over GATT and checks that one service offers a
 * write and a notify characteristic. It then exchanges randoms to derive a session key, sends the
 * encrypted SSID, password and token, and polls the cloud by token until the device shows up
 * online. Control moves through chained callbacks: connectToGatt, notifyL, connectDeviceSuccess,
 * sendConfigData, the notify handler and parase, sendSsid, sendConfigSuccess, checkResult and
 * requestDeviceInfoFromServer. mStatus, mHandler and wifiErrorCode are shared across these steps;
 * notifyError and notifySuccess both return mStatus to idle and clear every pending handler task,
 * which also stops the run timeout and the polling loop. connectOrRegisterDevice reads the address
 * and params that setInfo stored in mPairBean, and many other interface operations just report
 * "not support" or do nothing.
 */
package com.tuya.sdk.ble.core.connect;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.ble.core.analysis.BleWifiStatHelper;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.business.BLEBusiness;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.bluetooth.ConfigEventSender;
import com.tuya.sdk.ble.core.manager.BLEToolManager;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.response.OnBleConfigListener;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.sdk.ble.core.utils.AESUtil;
import com.tuya.sdk.ble.core.utils.ByteUtils;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.ble.core.utils.SessionUtils;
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

@TargetApi(18)
public class V1WiFiBleConfigController implements IConnectController {
    private static final String TAG = "tyble_WifiV1Controller";

    /**
     * mStatus only ever holds one of these two values; isTaskOver treats idle as the signal that
     * late network callbacks must be ignored.
     */
    private static final int STATUS_CONFIG_CONNECT_ING = 1;
    private static final int STATUS_CONFIG_IDLE = 0;

    /**
     * Cloud polling starts 4 s after the device reports Wi-Fi success and retries every 2 s;
     * MAX_TIME_OUT bounds the whole run from connect start, because only notifyError or
     * notifySuccess removes that timeout task.
     */
    private static final long FIRST_CHECK_DELAY = 4000;
    private static final long CHECK_DELAY = 2000;
    private static final long MAX_TIME_OUT = 80000;

    /**
     * Sent encrypted in the first 0xE0 frame and later XORed with the device's decrypted random in
     * parase; getXor needs this array to be at least as long as that decrypted random.
     */
    private static byte[] app_Random = new byte[]{1, 2, 3, 4, 5, 6};
    // placeholder key
    private static byte[] defaultKey = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * registerBleConfigListener skips null and duplicates; notifyError and notifySuccess iterate a
     * copy, so a listener may change the list during its own callback.
     */
    private final List<OnBleConfigListener> listenerList = new CopyOnWriteArrayList<>();

    private PairBean mPairBean;
    private String mToken = "";
    private String mSsid = "";
    private String mPwd = "";

    /**
     * Derived in parase from the device's 0xE0 reply; sendSsid and the 0xE1 decryption both need
     * it, so it is null until that reply has been handled.
     */
    private byte[] realKey;

    /**
     * Bytes still expected for the notify message being reassembled; zero or less means the queued
     * packets form a complete frame.
     */
    private int remindLength = 0;
    /**
     * Outgoing pieces of a frame longer than 20 bytes, taken from the front by forWhite as each
     * write succeeds.
     */
    private List<byte[]> list;
    /**
     * Incoming notify packets of the current message, merged and handed to parase once
     * remindLength drops to zero or below.
     */
    private List<byte[]> queue = new ArrayList<>();

    private AtomicInteger mStatus = new AtomicInteger(0);
    private BLEBusiness mBLEBusiness;

    /**
     * Passed to the stat helper by notifyError; most failure paths set it just before calling
     * notifyError, and connectToGatt clears it at the start of a run.
     */
    private String wifiErrorCode = "";

    /**
     * Refreshed at connect start, on each GATT connect response, on Wi-Fi success and on final
     * success.
     */
    private long activeValue = 0;

    public V1WiFiBleConfigController() {
        mBLEBusiness = new BLEBusiness();
        mPairBean = new PairBean();
    }

    @Override
    public void deviceFirmwareUpgrade(String binPackagePath, int type, String version, OnBleUpgradeListener listener) {
        listener.onFail("error","not support");
    }

    @Override
    public void unbindDevice(final IResultCallback iResultCallback) {
        // Unbinding goes through resetFactory, so it reports the same error.
        resetFactory(iResultCallback);
    }

    @Override
    public void resetFactory(IResultCallback iControlCallback) {
        iControlCallback.onError("error","not support");
    }

    @Override
    public void sendDps(String devId, String command, IResultCallback iControlCallback) {
        iControlCallback.onError("error","not support");
    }

    @Override
    public void connectOrRegisterDevice() {
        L.d(TAG, "connectDevice() called " + this + ",address = " + mPairBean.address);
        // A second call while a run is active is ignored rather than starting a second timeout and
        // connection.
        if (mStatus.get() == STATUS_CONFIG_CONNECT_ING) {
            L.e(TAG, "connectDevice: already for STATUS_CONFIG_ING");
            return;
        }
        Map<String, Object> params = mPairBean.params;
        String ssid = "";
        String pwd = "";
        String token = "";
        String mac = "";
        if (params != null) {
            // Values in params must be Strings, or these casts throw.
            ssid = (String) params.get("ssid");
            pwd = (String) params.get("password");
            token = (String) params.get("token");
            mac = (String) params.get("mac");
        }

        // SSID and token must be non-empty; a missing password is accepted.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(token)) {
            notifyError("param error");
            return;
        }

        if (pwd == null) {
            pwd = "";
        }

        mToken = token;
        mSsid = ssid;
        mPwd = pwd;

        // With no address the run never starts: mStatus stays idle and no listener is told.
        if (TextUtils.isEmpty(mPairBean.address)) {
            L.e(TAG, "checkAddress: address is null,");
        } else {
            connectToGatt();
        }
    }

    @Override
    public void setInfo(boolean directly, boolean isForce, String address, int deviceType, String loginKey, String devId, String uuid, String productId, String devName, boolean isBind, boolean isShare, Map<String, Object> params) {
        mPairBean.address = address;
        mPairBean.deviceType = deviceType;
        mPairBean.loginKey = loginKey;
        mPairBean.devId = devId;
        // The device counts as paired when setInfo gets a non-empty devId.
        mPairBean.isPaired = !TextUtils.isEmpty(mPairBean.devId);
        mPairBean.uuid = uuid;
        mPairBean.productId = productId;
        mPairBean.devName = devName;
        mPairBean.params = params;
        mPairBean.isBind = isBind;
        mPairBean.isShare = isShare;
    }

    @Override
    public boolean isPaired() {
        return false;
    }


    @Override
    public boolean isInConfig() {
        // True from connectToGatt until notifyError or notifySuccess runs.
        return (mStatus.get() == STATUS_CONFIG_CONNECT_ING);
    }

    @Override
    public long activeValue() {
        return activeValue;
    }

    @Override
    public String getTag() {
        // After success this holds the name returned by the cloud, because
        // requestDeviceInfoFromServer overwrites devName.
        return mPairBean.devName;
    }

    @Override
    public void registerBleConfigListener(OnBleConfigListener onBleConfigListener) {
        if (onBleConfigListener == null) {
            return;
        }
        if (!this.listenerList.contains(onBleConfigListener)) {
            this.listenerList.add(onBleConfigListener);
        }
    }

    @Override
    public void registerOnBLENotifyListener(OnBleNotifyListener notifyListener) {

    }

    @Override
    public void unregisterOnBLENotifyListener(OnBleNotifyListener listener) {
    }

    @Override
    public String getDeviceId() {
        return mPairBean.devId;
    }

    @Override
    public int getDeviceType() {
        return mPairBean.deviceType;
    }

    @Override
    public void startDataChannel(DataChannelListener listener) {
        listener.onFail(-1, "not support");
    }

    @Override
    public void stopDataChannel() {
    }

    @Override
    public void uploadCache() {
    }

    @Override
    public void disconnectDevice() {
        // Only drops the GATT link; mStatus and pending handler tasks are untouched, so a running
        // config keeps its timeout and polling.
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
    }

    @Override
    public BLEDpResponseBean getAllDpBLEDpResponseBean(){
        return new BLEDpResponseBean();
    }


    /**
     * connectToGatt fails the run unless this service exposes both the write and the notify
     * characteristic.
     */
    private UUID SERVER_UUID = UUID.fromString("00001000-7475-7961-626c-636f6e666967");
    private UUID WRITE_UUID = UUID.fromString("00001001-7475-7961-626c-636f6e666967");
    private UUID NOTIFY_UUID = UUID.fromString("00001002-7475-7961-626c-636f6e666967");

    /**
     * Carries the run timeout, the delayed sends and the polling; notifyError and notifySuccess
     * remove all of its tasks at once.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set at connect start so notifySuccess can report elapsed seconds.
     */
    private long configStartTime = 0;

    private void connectToGatt() {
        // Set before any callback can arrive, so a repeated connectOrRegisterDevice is rejected
        // and isTaskOver reads false during polling.
        mStatus.set(STATUS_CONFIG_CONNECT_ING);
        wifiErrorCode = "";
        configStartTime = System.currentTimeMillis();
        activeValue = System.currentTimeMillis();
        BleWifiStatHelper.INSTANCE.startBleWifiConfigRecord(mToken, false);
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token");
        BleWifiStatHelper.INSTANCE.onConfigStatEventStart(mToken, false);
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3000)
                .build();
        // Unless notifyError or notifySuccess clears it first, the run fails with code 106 80 s
        // from here, covering connect, key exchange and cloud polling.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiErrorCode = "106";
                notifyError("time out");
            }
        }, MAX_TIME_OUT);
        BLEToolManager.getInstance().getTool().connect(mPairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                activeValue = System.currentTimeMillis();
                if (code == 0) {
                    // A non-zero code, a missing service or a missing characteristic each end the
                    // run; only a profile with both characteristics goes on to enable
                    // notifications.
                    BleGattService profile = data.getService(SERVER_UUID);
                    if (profile == null) {
                        wifiErrorCode = "101";
                        notifyError("pro file is null");
                        return;
                    }
                    boolean isW = false;
                    boolean isN = false;
                    List<BleGattCharacter> d = profile.getCharacters();
                    // Both flags are set in one pass; any other characteristics are ignored.
                    for (BleGattCharacter character : d) {
                        if (character.getUuid().equals(WRITE_UUID)) {
                            isW = true;
                        } else if (character.getUuid().equals(NOTIFY_UUID)) {
                            isN = true;
                        }
                    }
                    if (isW && isN) {
                        notifyL();
                        return;
                    } else {
                        wifiErrorCode = "102";
                        notifyError("character error");
                        return;
                    }

                } else {
                    wifiErrorCode = "101";
                    notifyError("connect error");
                }
            }
        });
    }


    /**
     * Waits 2 s after notifications are enabled before the first write; the task is dropped if the
     * run ends during the wait.
     */
    private void connectDeviceSuccess() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendConfigData();
            }
        }, 2000);

    }

    /**
     * XORs byte by byte into a 6-byte result; one must be at most 6 bytes and two at least as long
     * as one, or the loop throws. Example: {0x0F} with {0x01} gives 0x0E followed by five zero
     * bytes.
     */
    private byte[] getXor(byte[] one, byte[] two) {
        byte[] rd = new byte[6];
        byte temp;
        for (int i = 0; i < one.length; i++) {
            temp = (byte) (one[i] ^ two[i]);
            rd[i] = temp;
        }
        return rd;
    }


    /**
     * Status goes idle first so in-flight cloud callbacks stop via isTaskOver; then the link is
     * dropped, every handler task is removed, the failure is recorded with wifiErrorCode, and each
     * listener gets onError with code -1 and msg.
     */
    private void notifyError(String msg) {
        L.e(TAG, "notifyError: msg = " + msg);
        mStatus.set(STATUS_CONFIG_IDLE);
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
        mHandler.removeCallbacksAndMessages(null);
        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(false, wifiErrorCode);
        BleWifiStatHelper.INSTANCE.onConfigStatEventFailure(mToken, wifiErrorCode, false);
        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onError(mPairBean.devId, mPairBean.uuid, mPairBean.devName, mPairBean.isForce, String.valueOf(-1), msg, null);
            }
            currBackList.clear();
        }
    }


    @Override
    public void stopConfig() {
        // Cancelling reuses the failure path, so listeners see onError rather than a separate
        // cancel callback.
        wifiErrorCode = "100";
        notifyError("cancel config");
    }

    /**
     * Unlike notifyError this does not disconnect, since sendConfigSuccess already dropped the
     * link before polling began.
     */
    private void notifySuccess(DeviceBean bean) {
        activeValue = System.currentTimeMillis();
        mStatus.set(STATUS_CONFIG_IDLE);
        mHandler.removeCallbacksAndMessages(null);

        BleWifiStatHelper.INSTANCE.endBleWifiConfigRecord(true, "");
        // The cast applies to the millisecond difference before the division, so 12500 ms gives 12
        // s.
        int delta = (int) (System.currentTimeMillis() - configStartTime) / 1000;
        BleWifiStatHelper.INSTANCE.onConfigStatEventSuccess(mToken, delta, false);

        synchronized (listenerList) {
            List<OnBleConfigListener> currBackList = new ArrayList<>(listenerList);
            for (OnBleConfigListener listener : currBackList) {
                listener.onConfigSuccess(mPairBean.uuid, bean);
            }
            currBackList.clear();
        }
    }

    /**
     * Enables notifications on the notify characteristic; the first write, via
     * connectDeviceSuccess, is triggered by this subscription succeeding, not by any incoming
     * data.
     */
    private void notifyL() {
        BLEToolManager.getInstance().getTool().notify(
                mPairBean.address, SERVER_UUID, NOTIFY_UUID,
                new BleNotifyResponse() {
                    @Override
                    public void onNotify(UUID service, UUID character, byte[] value) {
                        L.d(TAG, "onNotify() called with: value = [" + DataParser.bytesToString(value) + "]");
                        // A packet longer than 5 bytes whose byte 3 is 0xE0 or 0xE1 starts a new
                        // message. The queue is reset and remindLength is set from the length
                        // bytes at 4 and 5, plus one, minus the bytes ByteUtils.subByte takes from
                        // offset 6 of this packet.
                        if (value.length > 5) {
                            int type = value[3] & 0xff;
                            if (type == 0xe0) {
                                int length = (value[4] & 0xff00) | ((value[5] & 0xff) + 1);
                                byte[] random = ByteUtils.subByte(value, 6, length);
                                remindLength = (length - random.length);
                                queue.clear();
                                queue.add(value);
                            } else if (type == 0xe1) {

                                int length = (value[4] & 0xff00) | ((value[5] & 0xff) + 1);
                                byte[] data = ByteUtils.subByte(value, 6, length);
                                remindLength = (length - data.length);
                                queue.clear();
                                queue.add(value);
                            } else {
                                // Any other packet counts as a continuation only while bytes are
                                // still expected; otherwise it is dropped.
                                if (remindLength > 0) {
                                    queue.add(value);
                                    remindLength = remindLength - value.length;
                                }
                            }
                        } else {
                            if (remindLength > 0) {
                                queue.add(value);
                                remindLength = remindLength - value.length;
                            }
                        }
                        // Once the expected count is met or exceeded, the queued packets are
                        // merged in arrival order and parsed as one frame, and the counter is
                        // reset for the next message.
                        if (remindLength <= 0 && queue.size() > 0) {
                            byte[] per = ByteUtils.mergeByteList(queue);
                            queue.clear();
                            parase(per);
                            remindLength = 0;
                        }
                    }

                    @Override
                    public void onResponse(int code) {
                        // A failed subscription ends the run with code 103, since no replies could
                        // be received.
                        if (code == 0) {
                            connectDeviceSuccess();

                        } else {
                            wifiErrorCode = "103";
                            notifyError(" notify error");
                        }
                    }
                }
        );
    }

    /**
     * Type 0xE0 carries the device random encrypted under defaultKey. That random is XORed with
     * app_Random, joined with defaultKey and passed to SessionUtils to fill the 16-byte realKey.
     * Type 0xE1 is the Wi-Fi result, decrypted with realKey. Other types are ignored, and here the
     * length has no extra one added.
     */
    private void parase(byte[] value) {
        if (value.length < 5) return;
        int type = value[3] & 0xff;
        if (type == 0xe0) {
            int length = (value[4] & 0xff00) | (value[5] & 0xff);
            byte[] random = ByteUtils.subByte(value, 6, length);
            random = AESUtil.decrypt(random, defaultKey);
            byte[] mix_random = getXor(random, app_Random);
            realKey = new byte[16];
            SessionUtils.ty_make_session_key(ByteUtils.mergeBytes(mix_random, defaultKey), realKey);
            // sendSsid runs 1 s later on the handler and relies on realKey filled just above.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendSsid();
                }
            }, 1000);


        } else if (type == 0xe1) {
            int length = (value[4] & 0xff00) | (value[5] & 0xff);
            byte[] data = ByteUtils.subByte(value, 6, length);
            data = AESUtil.decrypt(data, realKey);
            L.e(TAG, "parase 0xE1 onNotify: data = " + ByteUtils.parse(data));
            // Only a payload of exactly one zero byte counts as success; any other content ends
            // the run with code 107.
            if (Arrays.equals(data, new byte[]{0})) {
                //连上了
                sendConfigSuccess();
            } else {
                wifiErrorCode = "107";
                notifyError("parse not right");
            }
        }
    }

    /**
     * The BLE link is released and cloud polling starts after FIRST_CHECK_DELAY. mStatus stays
     * connecting, so polling goes on until success, token expiry or the run timeout.
     */
    private void sendConfigSuccess() {
        activeValue = System.currentTimeMillis();
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
        mHandler.postDelayed(checkRunnable, FIRST_CHECK_DELAY);
    }

    /**
     * 0x55 0xAA 0x00 0xe0 (2）keyLength (keyLength) （1）SUM，AND 0xff
     */
    private void sendConfigData() {
        // The payload is app_Random encrypted under defaultKey; the length field holds the size
        // AESUtil.encrypt returns, not the 6 raw bytes.
        byte[] head = new byte[]{0x55, (byte) 0xAA};
        byte[] version = new byte[]{0x00};
        byte[] type = new byte[]{(byte) 0xe0};

        List<byte[]> l = new ArrayList<>();
        l.add(head);
        l.add(version);
        l.add(type);

        byte[] decDataL = AESUtil.encrypt(app_Random, defaultKey);
        l.add(ByteUtils.intToByte2(decDataL.length));
        l.add(decDataL);

        byte[] preData = ByteUtils.mergeByteList(l);
        // The checksum is the sum of all preceding bytes taken as unsigned, modulo 256; for
        // example the four header bytes 0x55, 0xAA, 0x00, 0xE0 alone sum to 479, which leaves 223
        // (0xDF).
        int sum = 0;
        for (byte pre : preData) {
            sum = sum + (pre & 0xff);
        }
        byte[] k = new byte[]{(byte) (sum % 256)};
        byte[] cmd = ByteUtils.mergeBytes(preData, k);
        L.d(TAG, "config: cmd = " + ByteUtils.parse(cmd));
        sendData(cmd);
    }


    /**
     * Frame type 0xE1 carries a JSON object with ssid, passwd and token, encrypted with realKey,
     * so it must only run after parase has handled the 0xE0 reply.
     */
    private void sendSsid() {
        byte[] head = new byte[]{0x55, (byte) 0xAA};
        byte[] version = new byte[]{0x00};
        byte[] type = new byte[]{(byte) 0xe1};
        List<byte[]> l = new ArrayList<>();
        l.add(head);
        l.add(version);
        l.add(type);

        Map<String, String> jM = new HashMap<>();
        jM.put("ssid", mSsid);
        jM.put("passwd", mPwd);
        jM.put("token", mToken);

        JSONObject jsonObject = new JSONObject(jM);
        String json = jsonObject.toString();
        byte[] data = ByteUtils.stringToByte(json);
        data = AESUtil.encrypt(data, realKey);

        byte[] dataL = ByteUtils.intToByte2(data.length);
        l.add(dataL);
        l.add(data);

        byte[] preData = ByteUtils.mergeByteList(l);
        int sum = 0;
        // Same unsigned byte sum modulo 256 as in sendConfigData.
        for (byte per : preData) {
            sum = sum + (per & 0xff);
        }
        byte[] k = new byte[]{(byte) (sum % 256)};

        byte[] cmd = ByteUtils.mergeBytes(preData, k);
        sendData(cmd);
    }


    /**
     * Frames over 20 bytes go out as the pieces ByteUtils.splitByteByLength makes with 20 as the
     * limit, one write per piece; shorter frames are written in a single call.
     */
    private void sendData(byte[] allData) {
        if (allData.length > 20) {
            byte[][] all = ByteUtils.splitByteByLength(allData, 20);
            list = new ArrayList<>(Arrays.asList(all));
            forWhite();
        } else {
            sendPeData(allData);
        }
    }

    /**
     * Called once to start and then from each successful write callback, so pieces go out strictly
     * in order with one write in flight; a null or empty list ends the chain.
     */
    private void forWhite() {
        if (list != null && list.size() > 0) {
            byte[] s = list.remove(0);
            sendPeData(s);
        }
    }

    /**
     * A failed write of any piece ends the run through notifyError, with wifiErrorCode left as it
     * was.
     */
    private void sendPeData(final byte[] data) {
        L.d(TAG, "sendPeData: write = " + DataParser.bytesToString(data));
        BLEToolManager.getInstance().getTool().write(mPairBean.address, SERVER_UUID, WRITE_UUID, data, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.d(TAG, "onResponse: code = " + code);

                if (code == 0) {
                    forWhite();
                } else {
                    notifyError("send per data Error " + ByteUtils.parse(data));
                }
            }
        });
    }

    /**
     * A single shared instance, so removeCallbacksAndMessages(null) in the end paths also stops
     * polling; each poll reschedules this same runnable.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkResult();
        }
    };


    /**
     * A token of 10 or more characters is cut to characters 2 through 9, so "AB12345678XY" gives
     * "12345678"; shorter tokens are sent whole. Failures other than EXPIRE, empty results and an
     * offline first device all retry after CHECK_DELAY, while EXPIRE ends the run with code 108.
     */
    private void checkResult() {
        L.i(TAG, "checkResult: ");
        String severToken = mToken.length() >= 10 ? mToken.substring(2, 10) : mToken;
        mBLEBusiness.getDevsByToken2(severToken, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, ConfigDevResp configDevResp, String s) {
                // Results that arrive after the run has ended are dropped, so they cannot
                // reschedule polling or notify listeners twice.
                if (isTaskOver()) return;
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("token_failure");
                if (!TextUtils.equals(businessResponse.getErrorCode(), "EXPIRE")) {
                    mHandler.postDelayed(checkRunnable, CHECK_DELAY);
                } else {
                    //token 过期 终止
                    wifiErrorCode = "108";
                    notifyError("token check error msg = " + businessResponse.getErrorMsg() + ", code = " + businessResponse.getErrorCode());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp bizResult, String s) {
                if (isTaskOver()) return;
                ArrayList<GwDevResp> devResps = bizResult.getSuccessDevices();
                if (devResps == null) devResps = new ArrayList<>();
                L.i(TAG, "onCheckResult  size = " + devResps.size());
                if (devResps.size() > 0) {
                    // Only the first listed device is checked; once it is online, its details are
                    // fetched.
                    if (devResps.get(0).isOnline) {
                        requestDeviceInfoFromServer(devResps.get(0).getId());
                    } else {
                        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("online");
                        mHandler.postDelayed(checkRunnable, CHECK_DELAY);
                    }
                } else {
                    mHandler.postDelayed(checkRunnable, CHECK_DELAY);
                }
            }
        });
    }

    /**
     * Idle means notifyError or notifySuccess already ran, or no run was started.
     */
    private boolean isTaskOver() {
        return mStatus.get() == STATUS_CONFIG_IDLE;
    }

    /**
     * On success the id and name are copied into mPairBean, the added device is announced for the
     * current home, and the run finishes. On failure polling continues through checkRunnable.
     */
    private void requestDeviceInfoFromServer(String devId) {
        BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device");
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                if (isTaskOver()) return;
                mPairBean.devId = result.getDevId();
                mPairBean.devName = result.getName();
                ConfigEventSender.sendDeviceAdded(TuyaBleManager.INSTANCE.getHomeId(), mPairBean.devId);
                notifySuccess(result);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (isTaskOver()) return;
                BleWifiStatHelper.INSTANCE.traceBleWifiConfigRecord("update_device_failure");
                mHandler.postDelayed(checkRunnable, CHECK_DELAY);
            }
        });
    }

    @Override
    public int requestRssi(final BleRssiListener listener) {
        // The reading reaches the listener asynchronously, with success meaning code 0; the
        // returned 0 does not reflect the result.
        BLEToolManager.getInstance().getTool().readRssi(mPairBean.address, new BleReadRssiResponse() {
            @Override
            public void onResponse(int code, Integer data) {
                if (listener != null) {
                    listener.onResult(code == 0, data);
                }
            }
        });
        return 0;
    }

    @Override
    public void publishTransferData(byte[] rawData, IResultCallback callback) {
        if (callback != null) {
            callback.onError("error", "not support");
        }
    }

    @Override
    public void registerTransferListener(OnBleDataTransferListener listener) {
    }

    @Override
    public void unregisterTransferListener(OnBleDataTransferListener listener) {
    }
}
