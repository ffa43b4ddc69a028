/*
 * Presents a Bluetooth-only device through the ITuyaDevice interface. Cloud-side operations such
 * as remove, rename, factory reset and icon upload go to a Wi-Fi device instance that
 * ModuleBusiness creates for mDevId on each call. After a cloud remove or reset succeeds, the
 * matching local cleanup runs through TuyaBleManager, keyed by mUuid. Publishing data points picks
 * one route. Virtual devices get simulated dps back through the monitor. Other devices use the
 * local channel when the BLE status is 12, then the gateway when the cloud reports the device
 * online, and otherwise get an offline error. A TuyaBleMonitor is created lazily by
 * registerDevListener, serves logging and dp updates, and is released by onDestroy.
 */
package com.tuya.sdk.ble.core;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.WiFiOperateController;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.presenter.TuyaBleMonitor;
import com.tuya.sdk.ble.core.presenter.VirtualBleDeviceHelper;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.home.sdk.api.IWarningMsgListener;
import com.tuya.smart.home.sdk.callback.ITuyaDeviceUpgradeStatusCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IDeviceListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.WifiSignalListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.TYDevicePublishModeEnum;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TuyaBleDevice implements ITuyaDevice {

    /**
     * Key for the DeviceBean lookup, the BLE status query and Wi-Fi instance creation; mUuid is
     * the key the local TuyaBleManager calls use instead.
     */
    private String mDevId;
    private String mUuid;
    private static final String TAG = "tyble_TuyaDevice";
    /**
     * Null until registerDevListener and again after onDestroy; every use is null-checked, so
     * logging and virtual dp echoes are skipped while it is null.
     */
    private TuyaBleMonitor tuyaBleMonitor;

    public TuyaBleDevice(String devId, String uuid) {
        this.mDevId = devId;
        this.mUuid = uuid;
    }

    @Override
    public void removeDevice(final IResultCallback iControlCallback) {
        // A fresh Wi-Fi instance is requested per call rather than cached; when none is returned
        // the caller gets "not found device" synchronously.
        ITuyaDevice tuyaDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(mDevId);
        if (tuyaDevice != null) {
            tuyaDevice.removeDevice(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (iControlCallback != null) {
                        iControlCallback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    //同时删除本地
                    TuyaBleManager.INSTANCE.removeDevice(mUuid, new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                    if (iControlCallback != null) {
                        iControlCallback.onSuccess();
                    }
                }
            });
        } else {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "not found device");
            }
        }
    }

    @Override
    public void renameDevice(final String s, final IResultCallback iControlCallback) {
        ITuyaDevice tuyaDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(mDevId);
        if (tuyaDevice != null) {
            tuyaDevice.renameDevice(s, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (iControlCallback != null) {
                        iControlCallback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    if (iControlCallback != null) {
                        iControlCallback.onSuccess();
                    }
                }
            });
        }
    }

    @Override
    public void publishDps(String dps, final IResultCallback iControlCallback) {
        L.d(TAG, "TuyaBleDevice publishDps:" + dps + " this " + this);
        if (tuyaBleMonitor != null) {
            tuyaBleMonitor.saveLog("TuyaBleDevice publishDps:" + dps + " this " + this);
        }
        // The DeviceBean decides the route; when it is missing the caller gets "device not found"
        // and nothing is sent.
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(mDevId);
        if (deviceBean != null) {
            if (deviceBean.isVirtual()) {
                //查看是否是虚拟的
                String virtualDps = VirtualBleDeviceHelper.virtualDeviceDps(deviceBean.getDevId(), dps);
                if (tuyaBleMonitor != null) {
                    tuyaBleMonitor.onDpUpdate(virtualDps);
                }
            } else {
                // Routes are tried in order. Status 12 wins even if the cloud also reports the
                // device online; the gateway is used only when the status is not 12 and the cloud
                // check passes. For example, status 12 with cloud online goes local.
                int bleStatus = TuyaBleManager.INSTANCE.getBleDeviceStatus(mDevId);
                if (bleStatus == 12) {
                    L.w(TAG, "publishDps: Local Channel");
                    if (tuyaBleMonitor != null) {
                        tuyaBleMonitor.saveLog("publishDps: Local Channel");
                    }
                    TuyaBleManager.INSTANCE.publishDps(mDevId, dps, mUuid, iControlCallback);
                } else if (WiFiOperateController.INSTANCE.isBleDeviceCloudOnline(mDevId)) {
                    L.w(TAG, "publishDps: WiFi Channel");
                    if (tuyaBleMonitor != null) {
                        tuyaBleMonitor.saveLog("publishDps: WiFi Channel");
                    }
                    // The gateway send takes the whole DeviceBean rather than just the id.
                    WiFiOperateController.INSTANCE.sendDpsByGateway(deviceBean, dps, iControlCallback);
                } else {
                    if (iControlCallback != null) {
                        iControlCallback.onError("error", "device is offline");
                    }
                }
            }
        } else {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "device not found");
            }
        }
    }

    @Override
    public void publishDps(String s, TYDevicePublishModeEnum tyDevicePublishModeEnum, final IResultCallback iControlCallback) {

    }

    @Override
    public boolean isMqttConnect() {
        return false;
    }

    @Override
    public void registerDevListener(IDevListener iDevListener) {
        // Lazy creation: repeated registrations reuse one monitor, which is what lets publishDps
        // log and echo virtual dps.
        if (tuyaBleMonitor == null) {
            tuyaBleMonitor = new TuyaBleMonitor(mDevId, mUuid);
        }
        tuyaBleMonitor.registerDevListener(iDevListener);
    }

    @Override
    public void unRegisterDevListener() {
        // Only unregisters the listener and keeps the monitor object, so logging in publishDps
        // continues until onDestroy.
        if (tuyaBleMonitor != null) {
            tuyaBleMonitor.unregisterDevListener();
        }
    }

    @Override
    public void getDp(String s, IResultCallback iControlCallback) {
        if (iControlCallback != null) {
            iControlCallback.onError("error", "not support");
        }
    }

    @Override
    public void getDpList(List<String> list, IResultCallback iControlCallback) {

    }

    @Override
    public void queryData(String s, IResultCallback iControlCallback) {

    }

    @Override
    public void requestWifiSignal(WifiSignalListener wifiSignalListener) {
        if (wifiSignalListener != null) {
            wifiSignalListener.onError("error", "not support");
        }
    }

    @Override
    public void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> list, IResultCallback iResultCallback) {

    }

    @Override
    public void registerWarnMessageListener(IWarningMsgListener iWarningMsgListener) {

    }

    @Override
    public void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback iTuyaDeviceUpgradeStatusCallback) {

    }

    @Override
    public void resetFactory(final IResultCallback iControlCallback) {
        ITuyaDevice tuyaDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(mDevId);
        if (tuyaDevice != null) {
            tuyaDevice.resetFactory(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (iControlCallback != null) {
                        iControlCallback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    //同时删除本地
                    TuyaBleManager.INSTANCE.resetFactory(mUuid, new IResultCallback() {
                        @Override
                        public void onError(String code, String error) {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                    if (iControlCallback != null) {
                        iControlCallback.onSuccess();
                    }
                }
            });
        } else {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "not found device");
            }
        }
    }

    @Override
    public void getDeviceProperty(IPropertyCallback<Map> iPropertyCallback) {
        if (iPropertyCallback != null) {
            iPropertyCallback.onError("error", "not support");
        }
    }

    @Override
    public void saveDeviceProperty(String s, String s1, IResultCallback iControlCallback) {
        if (iControlCallback != null) {
            iControlCallback.onError("error", "not support");
        }
    }

    @Override
    public void getDataPointStat(DataPointTypeEnum dataPointTypeEnum, long date, int variableCycle, String dpId, IGetDataPointStatCallback iGetDataPointStatCallback) {
        if (iGetDataPointStatCallback != null) {
            iGetDataPointStatCallback.onError("error", "not support");
        }
    }

    @Override
    public void registerDeviceListener(IDeviceListener iDeviceListener) {

    }

    @Override
    public void publishCommands(Map<String, Object> map, IResultCallback iResultCallback) {

    }

    @Override
    public void updateIcon(File file, IResultCallback iResultCallback) {
        // Icon upload is purely a cloud operation, so it goes straight to the Wi-Fi instance with
        // the caller's callback.
        ITuyaDevice tuyaDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(mDevId);
        if (tuyaDevice != null)
            tuyaDevice.updateIcon(file, iResultCallback);
    }

    @Override
    public void onDestroy() {
        // Destroys and nulls the monitor, so a later registerDevListener builds a fresh one.
        if (tuyaBleMonitor != null) {
            tuyaBleMonitor.onDestroy();
            tuyaBleMonitor = null;
        }
    }
}
