/*
 * Runs a BLE link to one device for Wi-Fi provisioning and hands it on to subclasses once the
 * device is bound. setInfo fills mPairBean and registers a connection status listener.
 * connectDevicePhy then queues callbacks and starts a GATT connection, and each later step is a
 * message posted to a main-looper handler: service check, notify enable, device-info request, pair
 * request, then success. Outgoing requests go through a SendWorkerThread built with this object as
 * its writer, and write results are reported back to it through deliverFrameResult. Device
 * notifications are parsed by PackReceiver and dispatched by handlerRet. The atomic mStatus holds
 * the link phase and is shared by BLE callbacks, server callbacks and the handler.
 */
package com.tuya.sdk.ble.core.connect;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.GattCode;
import com.tuya.sdk.ble.core.business.BLEBusiness;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.PairBean;
import com.tuya.sdk.ble.core.manager.BLEToolManager;
import com.tuya.sdk.ble.core.packet.ISecretKey;
import com.tuya.sdk.ble.core.packet.PackReceiver;
import com.tuya.sdk.ble.core.packet.TuyaDataPacket;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.sender.IWriter;
import com.tuya.sdk.ble.core.sender.SendWorkerThread;
import com.tuya.sdk.ble.core.sender.X2Request;
import com.tuya.sdk.ble.core.sender.XRequest;
import com.tuya.sdk.ble.core.sender.XResponse;
import com.tuya.sdk.ble.core.utils.ByteUtil;
import com.tuya.sdk.ble.core.utils.CompressUtils;
import com.tuya.sdk.ble.core.utils.DataParser;
import com.tuya.sdk.ble.core.utils.TByteUtil;
import com.tuya.sdk.blelib.BluetoothClient;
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

/**
 * 蓝牙wifi配网上下文类,处理wifi配网和wifi连接相关
 * <p>
 * 打开工具箱->设置信息->连接设备->负责分包协议读写->...->关闭
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class V2WiFiBaseConnect implements Handler.Callback, IWriter, ISecretKey {

    private static final String TAG = "tyble_V2WIFIBaseConnect";
    /**
     * Every flow step runs in handleMessage on the main thread, because BLE and server callbacks
     * only post message codes here instead of acting directly.
     */
    protected SafeHandler mHandler = new SafeHandler(Looper.getMainLooper(), this);
    /**
     * Copy-on-write, so connectDevicePhy can add while a notify method iterates; the list is
     * emptied after each success or failure, so each callback hears one outcome per attempt.
     */
    private final List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();

    private SendWorkerThread sendWorkerThread;
    private PackReceiver packReceiver;
    PairBean mPairBean;
    BLEBusiness mBusiness;
    /**
     * Millisecond timestamp refreshed when a connect starts, when the connect response arrives and
     * on success.
     */
    long activeValue = 0;
    /**
     * Filled when the server's auth-key reply carries an error code; reset to null each time the
     * unconfigured path of getDeviceInfo starts.
     */
    ConfigErrorBean configErrorBean = null;
    /**
     * True from connectToGatt until the connect response arrives; while it is set, a disconnect
     * event does not post 208.
     */
    private boolean isConnecting = false;
    /**
     * Starts idle; moves to connecting in connectToGatt, to success in notifyConnectSuccess, and
     * to fail on errors, drops, stopConfig and onDestroy.
     */
    private AtomicInteger mStatus = new AtomicInteger(STATUS_PHY_IDLE);

    /**
     * 蓝牙物理链接空闲状态
     */
    private static final int STATUS_PHY_IDLE = 0x00;

    /**
     * 蓝牙物理链接中，包括链接、设备信息查询、绑定过程
     */
    private static final int STATUS_PHY_CONNECT_ING = 0x01;

    /**
     * 蓝牙物理链接成功，完成配网流程的各个写帧
     */
    private static final int STATUS_PHY_CONNECT_SUCCESS = 0x02;

    /**
     * 蓝牙物理链接失败，保持失败状态，等待配网流程的disconnect
     */
    private static final int STATUS_PHY_CONNECT_FAIL = 0x03;


    /**
     * The send worker thread starts at construction, so onDestroy is needed to quit it.
     */
    V2WiFiBaseConnect() {
        mBusiness = new BLEBusiness();
        sendWorkerThread = new SendWorkerThread(this);
        sendWorkerThread.start();
        mPairBean = new PairBean();
        packReceiver = new PackReceiver(this);
    }

    /**
     * 设置参数
     */
    public void setInfo(String address, int deviceType, String loginKey, String devId, String uuid, String productId, String name, boolean isBind, boolean isShare, Map<String, Object> params) {
        // setInfo must run before connectDevicePhy, because the address read there, and every key
        // and payload field, comes from mPairBean.
        mPairBean.address = address;
        mPairBean.deviceType = deviceType;
        mPairBean.loginKey = loginKey;
        mPairBean.devId = devId;
        // A non-empty devId marks the device as already paired before any pair reply arrives.
        mPairBean.isPaired = !TextUtils.isEmpty(mPairBean.devId);
        mPairBean.isBind = isBind;
        mPairBean.isShare = isShare;
        mPairBean.uuid = uuid;
        mPairBean.productId = productId;
        mPairBean.devName = name;
        mPairBean.params = params;
        // The listener is keyed by address and is removed only in onDestroy.
        BLEToolManager.getInstance().getTool().registerConnectStatusListener(mPairBean.address, mBleConnectStatusListener);
    }

    private void onNotificationReceived(byte[] datas) {
        saveConfigLog("received: " + DataParser.bytesToString(datas));
        // A null result leads to no dispatch; only a non-null Ret is logged and handled.
        Ret ret = packReceiver.parseDataReceived(datas);
        if (ret != null) {
            saveConfigLog("[parsed] " + ret);
            handlerRet(ret);
        }
    }

    /**
     * 对于解析的ret，分发处理
     * 涉及到设备pair信息、以及配网
     *
     * @param ret ret
     */
    private void handlerRet(Ret ret) {
        // Code 0 is the device-info reply. Its srand, authKey and newAuthKey fields are stored
        // because getSecretKey2 and getSecretKey5 need them to build the pair request, which
        // message 117 then triggers.
        if (ret.code == 0) {
            if (ret.reps.success() && ret.reps instanceof DeviceInfoRep) {
                DeviceInfoRep rep = (DeviceInfoRep) ret.reps;
                mPairBean.dv = rep.deviceVersion;
                mPairBean.pv = rep.protocolVersion;
                mPairBean.srand = rep.srand;
                mPairBean.authKey = rep.authKey;
                mPairBean.oldDevId = rep.devId;
                mPairBean.newAuthKey = rep.newAuthKey;
                if (mPairBean.isNoConfig()) {
                    mHandler.sendEmptyMessage(117);
                } else {
                    mHandler.sendEmptyMessage(117);
                }
            } else {
                // A failed reply or a reply of another type posts 101, which disconnects and fails
                // all callbacks.
                mHandler.sendEmptyMessage(101);
            }
        } else if (ret.code == 1) {
            // A pair reply that fails to parse is logged and reported as a bind failure.
            if (!ret.reps.success()) {
                L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR parse error " + ret);
                mHandler.sendEmptyMessage(107);
            } else if (ret.reps instanceof PairRep) {
                // A true bind status marks the pair as done and posts 108, which reports success
                // to the callbacks.
                boolean bindSuccess = ((PairRep) ret.reps).bindStatus;
                if (bindSuccess) {
                    L.d(TAG, "dealWithResponse:FUN_SENDER_PAIR  bind success");
                    mPairBean.isPaired = true;
                    mHandler.sendEmptyMessage(108);
                } else {
                    L.e(TAG, "dealWithResponse:FUN_SENDER_PAIR bind fail");
                    mHandler.sendEmptyMessage(107);
                }
            }
        } else {
            // Codes other than 0 and 1 belong to the subclass's business protocol.
            handlerBusinessRet(ret);
        }
    }

    /**
     * 处理业务相关的数据，子类实现
     */
    abstract void handlerBusinessRet(Ret ret);

    /**
     * Called from the status listener when the link drops after the connection had reached
     * success.
     */
    abstract void disconnectAfterConnected();

    public void clearCallbacks() {
        connectCallbacks.clear();
    }

    /**
     * 添加listener，同时尝试连接
     */
    void connectDevicePhy(ConnectCallback connectCallback) {
        // The same callback is added once; if a connection is already in progress, the new
        // callback waits for that attempt's result instead of starting a second one.
        saveConfigLog("connectDevicePhy() called " + this + ",address = " + mPairBean.address + ",callbacks size = " + connectCallbacks.size());
        if (!connectCallbacks.contains(connectCallback)) {
            connectCallbacks.add(connectCallback);
        }
        if (TextUtils.isEmpty(mPairBean.address)) {
            // Message 200 goes through onConnectError, so every queued callback, including the one
            // just added, gets a failure.
            mHandler.sendEmptyMessage(200);
        } else if (mStatus.get() == STATUS_PHY_CONNECT_ING) {
            saveConfigLog("connectDevice: already for STATUS_CONFIG_ING");
        } else if (mStatus.get() == STATUS_PHY_CONNECT_SUCCESS && isBLEConnected()) {
            // The link is already up and bound, so success is reported at once without
            // reconnecting.
            notifyConnectSuccess();
        } else {
            // Reached when idle, after a failure, or when the status says success but the link is
            // gone.
            connectToGatt();
        }
    }

    private void connectToGatt() {
        saveConfigLog("connectToGatt: ");
        mStatus.set(STATUS_PHY_CONNECT_ING);
        isConnecting = true;
        // The connect options give 3 connect retries of 10 s each and 3 service-discovery retries
        // of 3 s each.
        activeValue = System.currentTimeMillis();
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(10000)
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(3000)
                .build();
        BLEToolManager.getInstance().getTool().connect(mPairBean.address, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(TAG, "connect onResponse code " + code);
                // The sequence numbers restart on every connect response, so frames on a new link
                // do not continue the old numbering.
                sendWorkerThread.resetSn();
                activeValue = System.currentTimeMillis();
                isConnecting = false;
                // A null profile means the connection gave no services, and it is treated like an
                // empty address (message 200).
                if (data == null) {
                    mHandler.sendEmptyMessage(200);
                } else {
                    discoverServices(data.getServices());
                }
            }
        });
    }

    private void discoverServices(List<BleGattService> gattServices) {
        // Bit 0 marks the notify characteristic and bit 1 the write characteristic; both must be
        // found. For example, finding only the write one gives a flag of 2, and 2 & 3 is not 3, so
        // 201 is posted.
        int serviceFlag = 0;
        for (BleGattService bleGattService : gattServices) {
            for (BleGattCharacter character : bleGattService.getCharacters()) {
                if (character.getUuid().equals(TuyaUUIDs.TUYA_NOTIFY_CHARACTER_UUID)) {
                    serviceFlag |= 1;
                } else if (character.getUuid().equals(TuyaUUIDs.TUYA_WRITE_CHARACTER_UUID)) {
                    serviceFlag |= 1 << 1;
                }
            }
        }
        if ((serviceFlag & 0x3) == 0x3) {
            L.d(TAG, "initRemoteDeviceData ... send CONNECT_DISCOVER_SERVICE");
            // Notify is enabled 200 ms after the check, through message 202.
            mHandler.sendEmptyMessageDelayed(202, 200);
        } else {
            L.d(TAG, "initRemoteDeviceData ... data error.");
            mHandler.sendEmptyMessage(201);
        }
    }

    private void notifyCharacter() {
        // The outcome arrives in mBleNotifyResponse.onResponse: 0 posts 204 to request device
        // info, and any other code posts 203 as an error.
        BLEToolManager.getInstance().getTool().notify(mPairBean.address, TuyaUUIDs.TUYA_NOTIFY_SERVICE, TuyaUUIDs.TUYA_NOTIFY_CHARACTER_UUID, mBleNotifyResponse);
    }

    private final BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            saveConfigLog("onConnectStatusChanged mac " + mac + " mStatus " + status + ", mStatus = " + mStatus.get() + ", this " + this);
            // 32: disconnected
            if (status == BluetoothClient.STATUS_DISCONNECTED) {
                // The status is checked before it is changed below, so a drop after success both
                // posts 208 and calls disconnectAfterConnected; a drop while already failed posts
                // nothing.
                if (!isConnecting && mStatus.get() != STATUS_PHY_CONNECT_FAIL) {
                    mHandler.sendEmptyMessage(208);
                }
                if (mStatus.get() == STATUS_PHY_CONNECT_SUCCESS) {
                    mStatus.set(STATUS_PHY_CONNECT_FAIL);
                    disconnectAfterConnected();
                }
            }
        }
    };

    private BleNotifyResponse mBleNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            // Every notification chunk goes to the packet receiver and is also written to the
            // config log.
            onNotificationReceived(value);
        }

        @Override
        public void onResponse(int code) {
            if (code == 0) {
                mHandler.sendEmptyMessage(204);
            } else {
                mHandler.sendEmptyMessage(203);
            }
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        saveConfigLog("handleMessage:base msg.what = " + msg.what + ", codeMsg = " + GattCode.getCodeWhat(msg.what));
        // Error codes go through onConnectError, which disconnects before failing the callbacks;
        // 208 only notifies, because the link has already dropped. Returning false leaves the
        // message unconsumed.
        switch (msg.what) {
            case 101:
            case 107:
            case 110:
            case 114:
            case 200:
            case 201:
            case 203:
            case 207:
                onConnectError(msg.what);
                break;
            case 202:
                notifyCharacter();
                break;
            case 204:
                getDeviceInfo();
                break;
            case 117:
                requestDevicePair();
                break;
            case 108:
                notifyConnectSuccess();
                break;
            case 208:
                notifyConnectError(msg.what);
                break;
            default:
                break;
        }
        return false;
    }

    private void notifyConnectSuccess() {
        saveConfigLog("notifyConnectSuccess , connectCallbacks size = " + connectCallbacks.size());
        activeValue = System.currentTimeMillis();
        // The status is set before the callbacks run, so a callback that calls connectDevicePhy
        // again with a live link gets an immediate success.
        mStatus.set(STATUS_PHY_CONNECT_SUCCESS);
        synchronized (connectCallbacks) {
            // The callbacks are called from a copy and the list is then emptied, so each callback
            // is told once and must be registered again for the next attempt.
            List<ConnectCallback> currBackList = new ArrayList(connectCallbacks);
            for (ConnectCallback listener : currBackList) {
                listener.onConnectSuccess();
            }
            currBackList.clear();
            connectCallbacks.clear();
        }
    }

    private void onConnectError(int code) {
        L.d(TAG, "onConnectError() called with: code = [" + code + "], disconnect address = " + mPairBean.address);
        // The link is torn down first, so a failed step does not leave the device connected.
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
        notifyConnectError(code);
    }

    private void notifyConnectError(int code) {
        saveConfigLog("notifyConnectError() called with: code = [" + code + "], msg = [" + GattCode.getCodeWhat(code) + "], disconnect address = " + mPairBean.address);
        // The fail status lasts until the next connectDevicePhy starts a new GATT connection. It
        // also makes the status listener ignore the disconnect that onConnectError causes.
        mStatus.set(STATUS_PHY_CONNECT_FAIL);
        synchronized (connectCallbacks) {
            List<ConnectCallback> currBackList = new ArrayList(connectCallbacks);
            for (ConnectCallback callback : currBackList) {
                // The internal message code is mapped by GattCode to the error code and message
                // string the callback receives.
                callback.onConnectFail(GattCode.getCodeErrorCode(code), GattCode.getCodeMsg(code));
            }
            currBackList.clear();
            connectCallbacks.clear();
        }
    }

    boolean isBLEConnected() {
        // True only when the tool reports status value 2 for this address.
        return BLEToolManager.getInstance().getTool().getConnectStatus(mPairBean.address) == 2;
    }

    @Override
    public void checkStateLock() {
        L.d(TAG, "checkStateLock: isConnected = " + isBLEConnected());
    }

    @Override
    public boolean writeFrame(UUID service, UUID character, final byte[] frame) {
        // Returning false means nothing was sent; true only means the write was submitted, and its
        // result reaches the worker later through deliverFrameResult.
        if (TextUtils.isEmpty(mPairBean.address) || service == null || character == null) {
            return false;
        } else if (!isBLEConnected()) {
            return false;
        }
        BLEToolManager.getInstance().getTool().write(mPairBean.address, service, character, frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                saveConfigLog("writeFrame frame =["+DataParser.bytesToString(frame)+"] response code = " + code);
                sendWorkerThread.deliverFrameResult(code == 0);
            }
        });
        return true;
    }

    @Override
    public boolean writeFrameNoResponse(UUID service, UUID character, final byte[] frame) {
        L.v(TAG, "writeFrame frame =["+DataParser.bytesToString(frame)+"],character = " + character);
        if (TextUtils.isEmpty(mPairBean.address) || service == null || character == null) {
            return false;
        } else if (!isBLEConnected()) {
            return false;
        }
        // Same checks and result path as writeFrame, but using the tool's write without response.
        BLEToolManager.getInstance().getTool().writeNoRsp(mPairBean.address, service, character, frame, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                L.i(TAG, "onResponse: code = " + code);
                sendWorkerThread.deliverFrameResult(code == 0);
            }
        });
        return true;
    }

    void saveConfigLog(String log) {
        L.i(TAG, "Log[" + log + "]");
        // Each entry goes both to logcat and to the business config log for this address.
        BusinessLog.mInstance.saveConfigLog(mPairBean.address, log);
    }

    @Override
    public byte[] getSecretKey(int functionCode) {
        byte[] tempKey = null;
        if (functionCode == 1) {
            tempKey = getSecretKey1();
        } else if (functionCode == 2) {
            tempKey = getSecretKey2();
        } else if (functionCode == 3) {
            tempKey = getSecretKey3();
        } else if (functionCode == 4) {
            tempKey = getSecretKey4();
        } else if (functionCode == 5) {
            tempKey = getSecretKey5();
        }
        return tempKey;
    }


    /**
     * 上报设备信息前密钥
     */
    private byte[] getSecretKey1() {
        saveConfigLog("getSecretKey1() called");
        // The server key is hex text; it is empty until the auth-key request succeeds and is
        // cleared again when that request fails.
        if (!TextUtils.isEmpty(mPairBean.serverAuthKey)) {
            return TByteUtil.hexStringToBytes(mPairBean.serverAuthKey);
        }
        return new byte[0];
    }

    /**
     * 配网前密钥
     */
    private byte[] getSecretKey2() {
        saveConfigLog("getSecretKey2() called");
        // Both values come from the device-info reply, so this key can only be built after message
        // 117.
        if (mPairBean.srand == null || mPairBean.authKey == null) {
            return new byte[0];
        } else {
            byte[] key1;
            // When the device reports a new auth key, the server key is the base; otherwise the
            // device's auth-key string bytes are passed through getSecurityKey.
            if (mPairBean.newAuthKey) {
                key1 = getSecretKey1();
            } else {
                key1 = TuyaDataPacket.getSecurityKey(mPairBean.authKey.getBytes());
            }
            // For example, a 16-byte key1 and an 8-byte srand give a 24-byte input to
            // getSecurityKey.
            byte[] tempKey = ByteUtil.mergeBytes(key1, mPairBean.srand);
            return TuyaDataPacket.getSecurityKey(tempKey);
        }
    }

    /**
     * OTA前密钥
     */
    private byte[] getSecretKey3() {
        saveConfigLog("[secretKey]getSecretKey3");
        return new byte[0];
    }

    /**
     * 设备信息前密钥
     */
    private byte[] getSecretKey4() {
        saveConfigLog("[secretKey]getSecretKey4");
        // Needs only the login key, so it can be used before any device reply has arrived.
        if (TextUtils.isEmpty(mPairBean.loginKey)) {
            return new byte[0];
        }
        byte[] bytes = TByteUtil.stringToByte(mPairBean.loginKey);
        return TuyaDataPacket.getSecurityKey(bytes);
    }

    /**
     * 配网前密钥
     */
    byte[] getSecretKey5() {
        saveConfigLog("[secretKey]getSecretKey5");
        if (TextUtils.isEmpty(mPairBean.loginKey) || mPairBean.srand == null) {
            return new byte[0];
        } else {
            // The login key bytes are joined with the device's srand, in the same way
            // getSecretKey2 joins key1 and srand.
            byte[] b_login_key = TByteUtil.stringToByte(mPairBean.loginKey);
            byte[] tempKey = ByteUtil.mergeBytes(b_login_key, mPairBean.srand);
            return TuyaDataPacket.getSecurityKey(tempKey);
        }
    }


    /**
     * 自动进入配网模式的第一步 :获取设备信息
     */
    private void getDeviceInfo() {
        // An unconfigured device first needs an auth key from the server by uuid; an already
        // configured device goes straight to an encrypted request with the login-key key.
        if (mPairBean.isNoConfig()) {
            configErrorBean = null;
            mBusiness.getAuthKeyByUUID(mPairBean.uuid, new Business.ResultListener<AuthKeyBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String apiName) {
                    saveConfigLog("[getAuthKey]onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                    mPairBean.serverAuthKey = "";
                    // A server failure clears the stored key and posts 110, which disconnects and
                    // fails the callbacks.
                    mHandler.sendEmptyMessage(110);
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String apiName) {
                    saveConfigLog("onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + apiName + "]");
                    // A late reply is dropped if the attempt was stopped or failed while the
                    // request was in flight.
                    if (mStatus.get() != STATUS_PHY_CONNECT_ING) return;
                    if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                        configErrorBean = new ConfigErrorBean();
                        configErrorBean.devId = authKeyBean.getDevId();
                        configErrorBean.errorCode = authKeyBean.getErrorCode();
                        configErrorBean.errorMsg = authKeyBean.getErrorMsg();
                        configErrorBean.iconUrl = authKeyBean.getIconUrl();
                        configErrorBean.name = authKeyBean.getName();
                        // A server-side error code is kept in configErrorBean and reported as
                        // failure 114 instead of continuing.
                        mHandler.sendEmptyMessage(114);
                    } else {
                        mPairBean.serverAuthKey = authKeyBean.encryptedAuthKey;
                        // The server's random value is hex-decoded and used as the IV, with
                        // security flag 1.
                        sendDeviceInfo(getSecretKey1(), TByteUtil.hexStringToBytes(authKeyBean.random), 1);
                    }
                }
            });
        } else {
            sendDeviceInfo(getSecretKey4(),null,4);
        }
    }

    private void sendDeviceInfo(byte[] secretKey, byte[] iv, int securityFlag) {
        // Function code 0 with an empty payload. The device's answer comes back as a notification
        // and is handled as Ret code 0 in handlerRet; this XResponse only logs.
        X2Request x2Request = new X2Request.Builder()
                .setAck_sn(0)
                .setCode(0)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(secretKey)
                .setIv(iv)
                .setSecurityFlag(securityFlag)
                .setXResponse(new XResponse() {
                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                    }

                    @Override
                    public void onCommandSuccess() {
                        L.d(TAG, "onCommandSuccess() called");
                    }
                }).builder();
        addXRequest(x2Request);
    }

    private void requestDevicePair() {
        byte[] b_uuid;
        // A 20-character uuid is compressed and padded with 0xFF up to 16 bytes. For example, 15
        // compressed bytes get one 0xFF byte; 16 or more get none.
        if (mPairBean.uuid.length() == 20) {
            b_uuid = CompressUtils.compress(mPairBean.uuid);
            int remind = 16 - b_uuid.length;
            if (remind > 0) {
                byte[] b_remind = new byte[remind];
                Arrays.fill(b_remind, (byte) 0xFF);
                b_uuid = ByteUtil.mergeBytes(b_uuid, b_remind);
            }
        } else {
            b_uuid = TByteUtil.stringToByte(mPairBean.uuid);
        }
        byte[] b_loginkey;
        byte[] b_devid;

        if (mPairBean.isNoConfig()) {
            // An unconfigured device gets 6 zero bytes for the login key and 22 zero bytes for the
            // devId. With a 16-byte uuid, the payload is 16 + 6 + 22 = 44 bytes.
            b_loginkey = new byte[6];
            b_devid = new byte[22];
            Arrays.fill(b_loginkey, (byte) 0x00);
            Arrays.fill(b_devid, (byte) 0x00);
        } else {
            b_loginkey = TByteUtil.stringToByte(mPairBean.loginKey);
            b_devid = TByteUtil.stringToByte(mPairBean.devId);
        }
        List<byte[]> inputList = new ArrayList<byte[]>();
        inputList.add(b_uuid);
        inputList.add(b_loginkey);
        inputList.add(b_devid);

        byte[] input = ByteUtil.mergeByteList(inputList);
        // A null merge ends here without sending, so no reply arrives and no message is posted for
        // this attempt.
        if (input == null) {
            return;
        }
        X2Request x2Request;
        // Function code 1 matches the pair reply handled as Ret code 1. Unconfigured devices use
        // key 2 with flag 2; configured ones use key 5 with flag 5.
        if (mPairBean.isNoConfig()) {
            x2Request = new X2Request.Builder()
                    .setAck_sn(0)
                    .setCode(1)
                    .setInput(input)
                    .setInputLength(input.length)
                    .setSecretKey(getSecretKey2())
                    .setSecurityFlag(2)
                    .setXResponse(new XResponse() {
                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    })
                    .builder();
        } else {
            x2Request = new X2Request.Builder()
                    .setAck_sn(0)
                    .setCode(1)
                    .setInput(input)
                    .setInputLength(input.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setXResponse(new XResponse() {
                        @Override
                        public void onError(Exception e) {
                            L.e(TAG, "onError: " + e.getMessage());
                        }

                        @Override
                        public void onCommandSuccess() {
                            L.d(TAG, "onCommandSuccess() called");
                        }
                    })
                    .builder();
        }

        addXRequest(x2Request);
    }

    /**
     * 停止配网, 清空消息列表, 断开连接
     */
    void stopConfig() {
        // The fail status is set first, so a late server reply and the coming disconnect event
        // post nothing. Pending steps are removed, and the callbacks are not told.
        mStatus.set(STATUS_PHY_CONNECT_FAIL);
        mHandler.removeCallbacksAndMessages(null);
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
    }

    /**
     * onDestroy时调用
     */
    void onDestroy() {
        mStatus.set(STATUS_PHY_CONNECT_FAIL);
        mHandler.removeCallbacksAndMessages(null);
        BLEToolManager.getInstance().getTool().disconnect(mPairBean.address);
        // Unlike stopConfig, this also removes the status listener from setInfo and quits the
        // worker thread started in the constructor.
        BLEToolManager.getInstance().getTool().unregisterConnectStatusListener(mPairBean.address, mBleConnectStatusListener);
        sendWorkerThread.quit();
    }

    void addXRequest(XRequest request) {
        // The default write service and characteristic are set only when the request has no
        // service UUID, so a caller can set them first to write elsewhere.
        if(request.getServiceUuid() == null){
            request.setServiceUuid(TuyaUUIDs.TUYA_WRITE_SERVICE);
            request.setCharacterUuid(TuyaUUIDs.TUYA_WRITE_CHARACTER_UUID);
        }
        sendWorkerThread.addRequest(request);
    }

    /**
     * Each callback gets one of these two calls per attempt and is then removed from the list.
     */
    public interface ConnectCallback {
        void onConnectSuccess();

        void onConnectFail(String code, String msg);
    }

}
