/*
 * Resets BLE devices of category 100 that the cloud reports as not ready to bind. The
 * checkDeviceForReset variants key each scanned device by address plus product id, skip keys
 * already in progress, and ask the backend for bind status. Devices that come back not ready are
 * passed to an UnbindThread, and the other outcomes drop the key. resetDevice then connects, finds
 * the write and notify characteristics, subscribes, and sends either a plain reset write or an
 * encrypted unbind packet built from a cloud auth key. Every step after connecting runs as a
 * message on a main-looper Handler, and a one-permit semaphore makes resetDevice block until a
 * success or error message arrives.
 */
package com.tuya.sdk.ble.core.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.packet.bean.Reps;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.UnbindForceRep;
import com.tuya.sdk.blelib.connect.options.BleConnectOptions;
import com.tuya.sdk.blelib.connect.response.BleConnectResponse;
import com.tuya.sdk.blelib.connect.response.BleNotifyResponse;
import com.tuya.sdk.blelib.connect.response.BleWriteResponse;
import com.tuya.sdk.blelib.model.BleGattCharacter;
import com.tuya.sdk.blelib.model.BleGattProfile;
import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.bluetooth.BleLogger;
import com.tuya.sdk.bluetooth.DeviceBleBusiness;
import com.tuya.sdk.bluetooth.BluetoothClientHolder;
import com.tuya.sdk.bluetooth.UnbindThread;
import com.tuya.sdk.bluetooth.PacketSplitter;
import com.tuya.sdk.bluetooth.PacketCodec;
import com.tuya.sdk.bluetooth.RawDataReceiver;
import com.tuya.sdk.bluetooth.ByteUtils;
import com.tuya.sdk.bluetooth.ByteHexFormatter;
import com.tuya.sdk.bluetooth.ByteUtils3;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.business.BusinessResult;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

@RequiresApi(18)
public enum ResetDeviceManager implements Handler.Callback {
    INSTANCE;

    public static final String TAG = "ResetDeviceManager";
    /**
     * Characteristic UUIDs matched by their string form while scanning the discovered services;
     * the write one carries commands and the notify one carries replies.
     */
    public static final String CHARACTER_WRITE = "00002b11-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTER_NOTIFY = "00002b10-0000-1000-8000-00805f9b34fb";

    /**
     * Message codes handled by handleMessage; each marks one step of the reset sequence.
     */
    public static final int MSG_TASK_SUCCESS = 101;
    public static final int MSG_TASK_ERROR = 102;
    public static final int MSG_RESET_DEVICE = 103;
    public static final int MSG_NOTIFY = 104;

    /**
     * One permit: connectDevice takes it, notifyTaskSuccess or notifyTaskError gives it back, and
     * resetDevice waits on it in between.
     */
    public final Semaphore mSemaphore = new Semaphore(1);
    /**
     * Keys currently being checked or reset, used to drop repeat scans of the same device; entries
     * are removed when a check or reset finishes.
     */
    public ConcurrentHashMap<String, BLEScanDevBean> beanHashMap = new ConcurrentHashMap<>();
    public DeviceBleBusiness mBusiness = new DeviceBleBusiness();
    /**
     * Bound to the main looper, so every handled step runs on the main thread in the order it was
     * posted.
     */
    public Handler mHandler;
    /**
     * Filled in by initRemoteDeviceFrame and read by sendData, sendV2Data and notifyCharacter.
     */
    public UUID mWriteServiceUUid = null;
    public UUID mWriteCharacteristicUUid = null;
    public UUID mNotifyServiceUUid = null;
    public UUID mNotifyCharacteristicUUid = null;
    /**
     * Receives devices that are not ready to bind and supplies the address, id, type and device
     * UUID of the device being reset.
     */
    public UnbindThread mThread;

    /**
     * Runs once, when INSTANCE is first touched; the thread is started here, so it exists before
     * any check can queue a device.
     */
    ResetDeviceManager() {
        mHandler = new Handler(Looper.getMainLooper(), this);
        mThread = new UnbindThread();
        mThread.setResetManager(this);
        mThread.start();

        // Assigned here and not at its declaration; sendUnBindCmd sets its key before any reply is
        // parsed.
        unbindReceiver = new RawDataReceiver();
    }

    /**
     * Asynchronous bind-status query. On failure the key is dropped so a later scan can retry. On
     * success, false (not ready) queues the device for reset and keeps the key until the reset
     * ends, while true drops the key.
     */
    private void requestDeviceBindStatus(final String key,
                                         final BLEScanDevBean bean, final BindStatusCallback bindStatusCallback) {
        L.d(TAG, "requestDeviceBindStatus() called with: key = [" + key + "], " +
                " productId raw = " + ByteUtils.toHexDump(bean.productIdRaw));
        // The product id is sent as uppercase hex from byteToString.
        mBusiness.queryBindStatusAsync(bean.devUuId, byteToString(bean.productIdRaw), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(TAG, key + " onFailure() called with: " +
                        "businessResponse msg = [" + businessResponse.getErrorMsg() +
                        "], code  = [" + businessResponse.getErrorCode());
                BleLogger.INSTANCE.logBle("ble_unbind_info", "key=" + key + ",checkDeviceForReset: result  code = " + businessResponse.getErrorCode()
                        + ",msg = " + businessResponse.getErrorMsg());
                // bindStatusCallback is not called on failure, so callers only hear about
                // successful queries.
                beanHashMap.remove(key);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String s1) {
                L.d(TAG, "key=" + key + ",onSuccess() called with: businessResponse = " +
                        "[" + businessResponse + "], result = [" + result + "], s2 = [" + s1 + "]");
                BleLogger.INSTANCE.logBle("ble_unbind_info", "checkDeviceForReset: success isReadyBind = " + result);
                // Keeping the key while the device is queued blocks duplicate checks until
                // notifyTaskSuccess or notifyTaskError removes it.
                if (!result) {
                    mThread.addDevice2(bean, key);
                } else {
                    beanHashMap.remove(key);
                }
                // The callback is optional; the one-argument checkDeviceForReset passes null.
                if (null != bindStatusCallback) {
                    bindStatusCallback.onResult(result);
                }

            }
        });
    }

    /**
     * Blocking version of requestDeviceBindStatus with the same map handling. It returns null when
     * the query gave no result, or else the reported ready-to-bind flag.
     */
    private Boolean syncRequestDeviceBindStatus(final String key,
                                                final BLEScanDevBean bean) {
        L.d(TAG, "syncRequestDeviceBindStatus() called with: key = [" + key + "], " +
                " productId raw = " + ByteUtils.toHexDump(bean.productIdRaw));
        BusinessResult<Boolean> bs = mBusiness.queryBindStatusSync(bean.devUuId, byteToString(bean.productIdRaw));
        // A null business result is treated as a failed request, and its error response is logged.
        if (bs.getBizResult() == null) {
            L.d(TAG, key + " onFailure() called with: " +
                    "businessResponse msg = [" + bs.getBizResponse().getErrorMsg() +
                    "], code  = [" + bs.getBizResponse().getErrorCode());
            BleLogger.INSTANCE.logBle("ble_unbind_info", "key=" + key + ",checkDeviceForReset: result  code = " + bs.getBizResponse().getErrorCode()
                    + ",msg = " + bs.getBizResponse().getErrorMsg());
            beanHashMap.remove(key);
        } else {
            L.d(TAG, "key=" + key + ",onSuccess() called with: businessResponse = " +
                    "[" + bs.getBizResponse() + "], result = [" + bs.getBizResult() + "], s2 = [" + bs.getApiName() + "]");
            BleLogger.INSTANCE.logBle("ble_unbind_info", "checkDeviceForReset: success isReadyBind = " + bs.getBizResult());
            if (!bs.getBizResult()) {
                mThread.addDevice2(bean, key);
            } else {
                beanHashMap.remove(key);
            }
        }
        // Null on failure, so callers must not unbox it without a check.
        return bs.getBizResult();
    }

    /**
     * Takes the semaphore permit without blocking (the return value is not checked), then connects
     * to the current thread device. It allows 3 connect retries with a 10000 ms timeout, and 3
     * service-discovery retries with a 3000 ms timeout.
     */
    private void connectDevice() {
        mSemaphore.tryAcquire();
        L.d(TAG, "connectDevice() called address = " + mThread.getAddress());
        BleConnectOptions options = new BleConnectOptions.Builder()
                .setConnectRetry(3)
                .setConnectTimeout(Integer.parseInt("10000"))
                .setServiceDiscoverRetry(3)
                .setServiceDiscoverTimeout(Integer.parseInt("3000"))
                .build();

        // The result arrives in a callback; a null profile is reported as an error whatever the
        // code.
        BluetoothClientHolder.getInstance().getBluetoothClient().connect(mThread.getAddress(), options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                L.d(TAG, "connect onResponse code " + code);
                if (data == null) {
                    mHandler.sendEmptyMessage(MSG_TASK_ERROR);
                } else {
                    initRemoteDeviceFrame(data.getServices());
                }
            }
        });
    }

    /**
     * Scans every characteristic of every service for the two expected UUIDs. Subscribing is only
     * scheduled when all four UUID fields are non-null.
     */
    private void initRemoteDeviceFrame(List<BleGattService> serviceList) {
        L.d(TAG, "initRemoteDeviceFrame...");
        for (BleGattService mService : serviceList) {
            for (BleGattCharacter bleGattCharacter : mService.getCharacters()) {
                if (bleGattCharacter.getUuid().toString().equals(CHARACTER_NOTIFY)) {
                    mNotifyServiceUUid = mService.getUUID();
                    mNotifyCharacteristicUUid = bleGattCharacter.getUuid();
                } else if (bleGattCharacter.getUuid().toString().equals(CHARACTER_WRITE)) {
                    mWriteServiceUUid = mService.getUUID();
                    mWriteCharacteristicUUid = bleGattCharacter.getUuid();
                }
            }
        }
        // A device lacking either characteristic ends the task as an error, which also releases
        // the semaphore.
        if (mWriteServiceUUid == null || mWriteCharacteristicUUid == null || mNotifyServiceUUid == null || mNotifyCharacteristicUUid == null) {
            mHandler.sendEmptyMessage(MSG_TASK_ERROR);
            return;
        }
        // The 200 ms delay puts a short gap between discovery and the notify subscription.
        mHandler.sendEmptyMessageDelayed(MSG_NOTIFY, 200);
    }

    /**
     * Ends a failed reset. It drops the device key so a later scan can check it again, frees the
     * permit so resetDevice returns, and disconnects.
     */
    private void notifyTaskError() {
        L.d(TAG, "notifyTaskError() called");
        String key = mThread.getDeviceId();
        if (key != null) {
            beanHashMap.remove(key);
        }
        mSemaphore.release();
        disconnectDevice();
        BleLogger.INSTANCE.logBle("ble_unbind_info", "【ERROR】reset unbind error");
    }

    /**
     * Same cleanup as notifyTaskError; the two differ only in the log line.
     */
    private void notifyTaskSuccess() {
        L.d(TAG, "notifyTaskSuccess() called");
        String key = mThread.getDeviceId();
        if (key != null) {
            beanHashMap.remove(key);
        }
        mSemaphore.release();
        disconnectDevice();
        BleLogger.INSTANCE.logBle("ble_unbind_info", "【SUCCESS】reset unbind success");
    }

    /**
     * Uses the thread's current address, so it must run before the thread moves to another device.
     */
    private void disconnectDevice() {
        BluetoothClientHolder.getInstance().getBluetoothClient().disconnect(mThread.getAddress());
    }

    /**
     * Device types 200, 300 and 400 go through the cloud auth-key path and an encrypted unbind
     * packet; every other type gets one fixed unencrypted write.
     */
    private void sendResetDeviceCode() {
        if (mThread.getDeviceType() == 200
                || mThread.getDeviceType() == 300
                || mThread.getDeviceType() == 400) {
            getAuthKey();
        } else {
            // Written in one call; its write result alone decides success or error.
            byte[] data = {00, 00, 0x63};
            sendData(data);
        }
    }

    /**
     * A write result of 0 posts success after 1000 ms, and any other code posts error after 100
     * ms.
     */
    private void sendData(final byte[] data) {
        L.d(TAG, "sendData... " + mThread.getAddress() + ",code " + ByteHexFormatter.toHexString(data));
        BluetoothClientHolder.getInstance().getBluetoothClient().write(mThread.getAddress(),
                mWriteServiceUUid, mWriteCharacteristicUUid, data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        L.d(TAG, "sendData result code = [" + code + "]");
                        if (code == 0) {
                            mHandler.sendEmptyMessageDelayed(MSG_TASK_SUCCESS, 1000);
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_TASK_ERROR, 100);
                        }
                    }
                });
    }

    /**
     * 获取设备的authkey等信息
     */
    private void getAuthKey() {
        // Fetches the auth key and random value for the device UUID. A request failure or a
        // DEVICE_ALREADY_BIND answer ends the task as an error.
        mBusiness.getAuthKey(mThread.getDevUuid(), new Business.ResultListener<AuthKeyBean>() {

            @Override
            public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                L.d(TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                mHandler.sendEmptyMessageDelayed(MSG_TASK_ERROR, 100);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s1) {
                L.d(TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], authKeyBean = [" + authKeyBean + "], s2 = [" + s1 + "]");
                if (TextUtils.equals(authKeyBean.getErrorCode(), "DEVICE_ALREADY_BIND")) {
                    mHandler.sendEmptyMessageDelayed(MSG_TASK_ERROR, 100);
                } else {
                    sendUnBindCmd(authKeyBean.encryptedAuthKey, authKeyBean.random);
                }
            }


        });
    }

    /**
     * Decodes the hex auth key, builds the command packet, encrypts it with the key and the
     * decoded random value, splits it, and writes every piece in order.
     */
    private void sendUnBindCmd(String encryptedAuthKey, String random) {
        byte[] key = ByteUtils3.hexToBytes(encryptedAuthKey);
        unbindReceiver.setPayload(key);
        // The 20 passed here is the same code that onNotificationReceived checks before reading an
        // UnbindForceRep.
        byte[] packet = PacketCodec.buildSignedPacket(1, 0, 20, new byte[0], 0);
        byte[] encrypted = PacketCodec.encryptPacket(key, 1, ByteUtils3.hexToBytes(random), packet);
        byte[][] packets = PacketSplitter.splitIntoPackets(2, encrypted ,encrypted.length, 20);
        L.e(TAG, "getDeviceInfo: send " + ByteHexFormatter.toHexString(encrypted));
        // Reset before the writes start, so the count in sendV2Data only covers this batch.
        receiveSize = 0;
        for (byte[] temp : packets) {
            sendV2Data(temp, packets.length);
        }
    }

    /**
     * Writes one piece of a split packet. Only the callback that brings receiveSize up to total
     * decides the outcome, from its own code. For example, with 3 pieces the third callback posts
     * success or error, while the first two only count.
     */
    private void sendV2Data(final byte[] data, final int total) {
        L.d(TAG, "sendData... " + mThread.getAddress() + ",code " + ByteHexFormatter.toHexString(data));
        BluetoothClientHolder.getInstance().getBluetoothClient().write(mThread.getAddress(),
                mWriteServiceUUid, mWriteCharacteristicUUid, data, new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        L.d(TAG, "sendData result code = [" + code + "]");
                        receiveSize++;
                        if (total == receiveSize) {
                            if (code == 0) {
                                mHandler.sendEmptyMessageDelayed(MSG_TASK_SUCCESS, 1000);
                            } else {
                                mHandler.sendEmptyMessageDelayed(MSG_TASK_ERROR, 100);
                            }
                        }
                    }
                });
    }

    /**
     * Parses notify data for the encrypted path, using the auth key set in sendUnBindCmd.
     */
    public RawDataReceiver unbindReceiver;
    public int receiveSize = 0;


    /**
     * Hex-encodes bytes as two uppercase digits each, so {0x0A, 0xFF} gives "0AFF". Null or empty
     * input gives "", and the device key is then just the address.
     */
    private String byteToString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                builder.append(String.format("%02X", data[i]));
            }
        }
        return builder.toString();
    }

    /**
     * Subscribes to the notify characteristic; mBleNotifyResponse reports the result and delivers
     * incoming data.
     */
    private void notifyCharacter() {
        BluetoothClientHolder.getInstance().getBluetoothClient().notify(mThread.getAddress(),
                mNotifyServiceUUid, mNotifyCharacteristicUUid, mBleNotifyResponse);
    }

    /**
     * A successful subscription schedules the reset command 200 ms later, and a failed one ends
     * the task as an error.
     */
    public BleNotifyResponse mBleNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                mHandler.sendEmptyMessageDelayed(MSG_RESET_DEVICE, 200);
            } else {
                mHandler.sendEmptyMessage(MSG_TASK_ERROR);
            }
        }

        @Override
        public void onNotify(String address, UUID service, UUID character, byte[] value) {
            onNotificationReceived(value);
        }
    };

    /**
     * Only logs the unbind reply for types 200, 300 and 400. The task result comes from the write
     * callbacks, not from this reply.
     */
    private void onNotificationReceived(byte[] value) {
        L.e(TAG, "onNotificationReceived: " + ByteHexFormatter.toHexString(value));
        if (mThread.getDeviceType() == 200
                || mThread.getDeviceType() == 300
                || mThread.getDeviceType() == 400) {
            Ret ret = unbindReceiver.parseDataReceived(value);
            // A null return means no complete reply has been parsed yet, so nothing is logged for
            // this chunk.
            if (ret == null) {
                return;
            }
            if (!ret.reps.success()) {
                L.e(TAG, "onNotificationReceived: parse error " + ret);
                return;
            }
            Reps reps = ret.reps;
            if (ret.code == 20
                    && reps instanceof UnbindForceRep) {
                if (((UnbindForceRep) reps).status) {
                    L.e(TAG, "unbind success");
                } else {
                    L.e(TAG, "unbind fail");
                }
            }
        }
    }

    /**
     * Entry point for scan results. It ignores null beans, categories other than 100, and keys
     * already in beanHashMap, then starts an async status query with no callback.
     */
    public synchronized void checkDeviceForReset(BLEScanDevBean bean) {
        //判断是否是我们需要处理的设备
        if (bean == null || bean.category != 100) {
            return;
        }
        // For example, address "AA:BB:CC:DD:EE:FF" with product id {0x0A, 0xFF} gives key
        // "AA:BB:CC:DD:EE:FF0AFF".
        String key = bean.address + byteToString(bean.productIdRaw);
        if (beanHashMap.containsKey(key)) {
            BleLogger.INSTANCE.logBle("ble_unbind_info", "checkDeviceForRest:  isChecking please wait. key = " + key);
            L.w(TAG, "checkDeviceForRest:  already checked key = " + key);
            return;
        }

        beanHashMap.put(key, bean);
        BleLogger.INSTANCE.logBle("ble_unbind_info", "checkDeviceForReset: requestDeviceBindStatus= " + key);
        requestDeviceBindStatus(key, bean, null);
    }

    /**
     * Same as the one-argument form, but bindStatusCallback receives the ready flag when the query
     * succeeds.
     */
    public synchronized void checkDeviceForReset(BLEScanDevBean bean, BindStatusCallback bindStatusCallback) {
        //判断是否是我们需要处理的设备
        if (bean == null || bean.category != 100) {
            return;
        }
        String key = bean.address + byteToString(bean.productIdRaw);
        if (beanHashMap.containsKey(key)) {
            BleLogger.INSTANCE.logBle("ble_unbind_info", "checkDeviceForRest:  isChecking please wait. key = " + key);
            L.w(TAG, "checkDeviceForRest:  already checked key = " + key);
            return;
        }

        beanHashMap.put(key, bean);
        BleLogger.INSTANCE.logBle("ble_unbind_info", "checkDeviceForReset: requestDeviceBindStatus= " + key);
        requestDeviceBindStatus(key, bean, bindStatusCallback);
    }

    /**
     * Blocking variant that holds the instance lock for the whole network call. It returns null
     * for a filtered bean, a key already in progress, or a failed query.
     */
    public synchronized Boolean syncCheckDeviceForReset(BLEScanDevBean bean) {
        //判断是否是我们需要处理的设备
        if (bean == null || bean.category != 100) {
            return null;
        }
        String key = bean.address + byteToString(bean.productIdRaw);
        if (beanHashMap.containsKey(key)) {
            BleLogger.INSTANCE.logBle("ble_unbind_info", "syncCheckDeviceForReset:  isChecking please wait. key = " + key);
            L.w(TAG, "checkDeviceForRest:  already checked key = " + key);
            return null;
        }

        beanHashMap.put(key, bean);
        BleLogger.INSTANCE.logBle("ble_unbind_info", "syncCheckDeviceForReset: requestDeviceBindStatus= " + key);
        return syncRequestDeviceBindStatus(key, bean);
    }

    /**
     * Forgets all keys so devices can be checked again; it does not stop queries or resets already
     * under way.
     */
    public void clear() {
        beanHashMap.clear();
    }

    /**
     * Blocks the calling thread until the reset sequence posts success or error. It must not run
     * on the main thread, because the handler that releases the permit runs there.
     */
    public void resetDevice() throws InterruptedException {
        connectDevice();
        // Waits here until notifyTaskSuccess or notifyTaskError releases the permit taken in
        // connectDevice.
        mSemaphore.acquire();
        // Returns the permit at once so the next connectDevice can take it.
        mSemaphore.release();
    }

    /**
     * Receives the cloud ready-to-bind flag; false means the device was queued for reset.
     */
    public interface BindStatusCallback {
        void onResult(boolean isReadyBind);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TASK_SUCCESS:
                notifyTaskSuccess();
                break;
            case MSG_TASK_ERROR:
                notifyTaskError();
                break;
            case MSG_RESET_DEVICE:
                sendResetDeviceCode();
                break;
            case MSG_NOTIFY:
                notifyCharacter();
                break;
        }
        // Returning false lets the plain Handler's own handleMessage run too, and that method does
        // nothing.
        return false;
    }
}
