/*
 * Runs a firmware upgrade in two phases. start() reads the image file in a task handed to
 * TuyaExecutor and reports the outcome to the handler as STATUS_FILE_LOADED or 303. handleStatus()
 * then turns those codes into either an upgrade run or a failure. The upgrade goes through the
 * ProtocolDelegate's startOta, or in the two-argument handleStatus through a BleProtocol's
 * onOtaStart. Both paths end in notifySuccess or notifyFailure, which clear the running flag and
 * inform the OnBleUpgradeListener and the OtaCallback, each only if non-null. firmwareBytes and
 * firmwareLength are written by the load, so STATUS_FILE_LOADED must come after start has read the
 * file.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;

import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ota helper
 */
public class OtaHelper {

    public static final String TAG = "tyble_OtaHelper";
    public ProtocolDelegate upgradeController;
    public Handler handler;
    /**
     * Set true by start and false by either outcome. It is atomic because it is written from the
     * loader task and from upgrade callbacks, which need not run on the thread that reads
     * isRunning.
     */
    public AtomicBoolean running;
    public String packagePath;
    public String address;
    public int otaType;
    public String devId;
    public OnBleUpgradeListener upgradeListener;
    public byte[] firmwareBytes;
    /**
     * Stays 0 until the read completes, so failures before that report a length of 0 to
     * OtaCallback.onError.
     */
    public long firmwareLength;
    public OtaCallback resultCallback;

    public OtaHelper(ProtocolDelegate upgradeController, Handler handler, String address, int otaType, String devId, String packagePath, OnBleUpgradeListener onBleUpgradeListener, OtaCallback resultCallback) {
        this.upgradeController = upgradeController;
        this.handler = handler;
        this.address = address;
        this.otaType = otaType;
        this.devId = devId;
        this.packagePath = packagePath;
        this.upgradeListener = onBleUpgradeListener;
        this.resultCallback = resultCallback;
        // Each helper starts not running; running is not a Builder input.
        running = new AtomicBoolean(false);
    }

    public void start() {
        L.d(TAG, "start.");
        // Marked running before the file is read, so isRunning is true during loading as well as
        // during the upgrade.
        running.set(true);
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "getExecutorService ...execute  mPackagePath "
                        + packagePath);

                File file = new File(packagePath);
                // A missing file, an empty file and any exception while reading all end as 303,
                // which handleStatus turns into notifyFailure with BLE_OTA_FILE_LOAD_FAIL.
                if (!file.exists()) {
                    L.d(TAG, "bin file not exist. ");
                    // 303: firmware file could not be loaded
                    handler.sendEmptyMessage(303);
                    return;
                }

                try {
                    long length = file.length();
                    // The buffer is sized to the file's reported length and filled by a single
                    // read call.
                    firmwareBytes = new byte[(int) length];

                    FileInputStream in = new FileInputStream(file);
                    in.read(firmwareBytes);
                    in.close();

                    firmwareLength = firmwareBytes.length;
                    // Example: a 0-byte file gives firmwareLength 0 and message 303, so no upgrade
                    // starts.
                    if (firmwareBytes.length == 0) {
                        handler.sendEmptyMessage(303);
                    } else {
                        handler.sendEmptyMessage(BleStatusCode.STATUS_FILE_LOADED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(303);
                }
            }
        });
    }

    public void handleStatus(int status) {
        // Only STATUS_FILE_LOADED and 303 act here, and any other code is ignored.
        // STATUS_FILE_LOADED starts the ProtocolDelegate path.
        switch (status) {
            case BleStatusCode.STATUS_FILE_LOADED:
                startUpgrade();
                break;
            case 303:
                notifyFailure("BLE_OTA_FILE_LOAD_FAIL");
                break;
            default:
                break;
        }
    }

    /**
     * handleStatus for a protocol delegate of 007's controller (BleProtocol): once the file is
     * loaded, the image goes to its onOtaStart, with the same outcomes as startUpgrade.
     */
    public void handleStatus(int status, BleProtocol connection) {
        // Codes other than STATUS_FILE_LOADED fall back to the one-argument handler, so 303 still
        // fails the same way.
        if (status != BleStatusCode.STATUS_FILE_LOADED) {
            handleStatus(status);
            return;
        }
        // OtaParam carries the loaded image, otaType as type and devId as fileInfo.
        // upgradeController is not used on this path.
        OtaParam param = new OtaParam();
        param.firmware = firmwareBytes;
        param.type = otaType;
        param.fileInfo = devId;
        connection.onOtaStart(param, new ProgressListener() {
            @Override
            public void onProgress(int percent) {
                // On this path onProgress feeds OtaCallback.onStep, while onStateChanged feeds
                // OnBleUpgradeListener.onUpgrade.
                if (resultCallback != null) {
                    resultCallback.onStep(percent);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                L.d(TAG, "otaDevice onOtaError code:" + code + ", msg:" + msg);
                notifyFailure(msg);
            }

            @Override
            public void onSuccess(int type) {
                L.d(TAG, "otaDevice onOtaSuccess type:" + type);
                notifySuccess();
            }

            @Override
            public void onStateChanged(int percent) {
                if (upgradeListener != null) {
                    upgradeListener.onUpgrade(percent);
                }
            }
        });
    }

    private void notifySuccess() {
        // Running is cleared before notifying, so a listener that checks isRunning sees the
        // upgrade as finished. Success reports firmwareLength, the byte count read in start.
        running.set(false);
        if (upgradeListener != null) {
            upgradeListener.onSuccess();
        }
        if (resultCallback != null) {
            resultCallback.onSuccess(firmwareLength, devId);
        }
    }

    private void startUpgrade() {
        BleRawData bleRawData = new BleRawData();
        // Fields are filled as they stand: address goes into mac, otaType into length and devId
        // into uuid.
        bleRawData.data = firmwareBytes;
        bleRawData.mac = address;
        bleRawData.length = otaType;
        bleRawData.uuid = devId;

        upgradeController.startOta(bleRawData, new StatusCallback() {
            @Override
            public void onStart(int percent) {
                // Here onStart percentages go to OtaCallback.onStep, while onProgress percentages
                // go to OnBleUpgradeListener.onUpgrade.
                if (resultCallback != null) {
                    resultCallback.onStep(percent);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                L.d(TAG, "otaDevice onOtaError code:" + code + ", msg:" + msg);
                notifyFailure(msg);
            }

            @Override
            public void onSuccess(int type) {
                L.d(TAG, "otaDevice onOtaSuccess type:" + type);
                notifySuccess();
            }

            @Override
            public void onProgress(int percent) {
                L.d(TAG, "otaDevice onOtaPercent percent:" + percent);
                if (upgradeListener != null) {
                    upgradeListener.onUpgrade(percent);
                }
            }
        });
    }

    private void notifyFailure(String msg) {
        running.set(false);
        if (upgradeListener != null) {
            // The listener always gets code "304" whatever code the delegate reported. The callers
            // only log that code and pass on its message.
            upgradeListener.onFail("304", msg);
        }
        if (resultCallback != null) {
            // Example: a missing file leaves firmwareLength at 0, so the callback gets
            // onError("BLE_OTA_FILE_LOAD_FAIL", 0, devId).
            resultCallback.onError(msg, firmwareLength, devId);
        }
    }

    /**
     * Lets outside code end an upgrade through the same failure path, which clears running and
     * notifies whichever listeners are set.
     */
    public void fail(String msg) {
        notifyFailure(msg);
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Setters return the builder for chaining. Any field left unset reaches the constructor as
     * null or 0.
     */
    public static class Builder {
        public ProtocolDelegate upgradeController;
        public Handler handler;
        public String address;
        public int otaType;
        public String devId;
        public String packagePath;
        public OnBleUpgradeListener upgradeListener;
        public OtaCallback resultCallback;

        public Builder setUpgradeController(ProtocolDelegate upgradeController) {
            this.upgradeController = upgradeController;
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setOtaType(int otaType) {
            this.otaType = otaType;
            return this;
        }

        public Builder setDevId(String devId) {
            this.devId = devId;
            return this;
        }

        public Builder setPackagePath(String packagePath) {
            this.packagePath = packagePath;
            return this;
        }

        public Builder setUpgradeListener(OnBleUpgradeListener onBleUpgradeListener) {
            this.upgradeListener = onBleUpgradeListener;
            return this;
        }

        public Builder setResultCallback(OtaCallback resultCallback) {
            this.resultCallback = resultCallback;
            return this;
        }

        public OtaHelper build() {
            return new OtaHelper(upgradeController, handler, address, otaType, devId, packagePath, upgradeListener, resultCallback);
        }
    }

    /**
     * onSuccess and onError receive firmwareLength and devId. onStep receives percentages from
     * onStart or onProgress, depending on the path.
     */
    public interface OtaCallback {
        void onSuccess(long length, String devId);

        void onError(String msg, long length, String devId);

        void onStep(int step);
    }

}
