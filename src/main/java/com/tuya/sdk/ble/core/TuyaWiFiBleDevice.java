/*
 * Wraps a Wi-Fi device instance, created once in the constructor, and adds a Bluetooth path beside
 * it. Most calls forward to wifiDevice and do nothing when it is null. publishDps sends over
 * Bluetooth only when the network is unavailable, or the device is not virtual and is neither
 * cloud- nor locally online, and in both cases only when the BLE status is 12. Every other case
 * goes to wifiDevice. Remove and reset act on the cloud first, then clean up through
 * TuyaBleManager only when the status is 12. An event monitor built around the same wifiDevice is
 * created lazily and torn down by unRegisterDevListener or onDestroy.
 */
package com.tuya.sdk.ble.core;

import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.presenter.BleWifiDeviceMonitor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.android.network.TuyaSmartNetWork;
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

public class TuyaWiFiBleDevice implements ITuyaDevice {

    /**
     * Created once in the constructor and may be null; most methods skip their work when it is
     * null, without invoking the callback.
     */
    private ITuyaDevice wifiDevice;
    private String mDevId;
    private String mUuid;
    private static final String TAG = "tyble_TuyaWifiDevice";
    /**
     * Created on the first registerDevListener with wifiDevice passed in; both
     * unRegisterDevListener and onDestroy destroy and null it.
     */
    private BleWifiDeviceMonitor eventMonitor;

    public TuyaWiFiBleDevice(String devId, String uuid) {
        L.d(TAG, "TuyaWiFiBleDevice() called with: devId = [" + devId + "], uuid = [" + uuid + "]");
        this.mDevId = devId;
        this.mUuid = uuid;
        wifiDevice = ModuleBusiness.INSTANCE.newWiFiDeviceIntance(mDevId);
    }

    @Override
    public void removeDevice(final IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.removeDevice(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (iResultCallback != null) {
                        iResultCallback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    // Unlike the Bluetooth-only device, local removal runs only when the status is
                    // 12. Otherwise only the cloud record is removed, and the caller still gets
                    // onSuccess.
                    boolean onLine = TuyaBleManager.INSTANCE.getBleDeviceStatus(mDevId) == 12;
                    if (onLine) {
                        //同时删除本地
                        TuyaBleManager.INSTANCE.removeDevice(mUuid, new IResultCallback() {
                            @Override
                            public void onError(String code, String error) {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                    if (iResultCallback != null) {
                        iResultCallback.onSuccess();
                    }
                }
            });
        } else if (iResultCallback != null) {
            iResultCallback.onError("error", "not found device");
        }
    }

    @Override
    public void renameDevice(final String s, final IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.renameDevice(s, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (iResultCallback != null) {
                        iResultCallback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    if (iResultCallback != null) {
                        iResultCallback.onSuccess();
                    }
                }
            });
        } else if (iResultCallback != null) {
            iResultCallback.onError("error", "device not found");
        }
    }

    @Override
    public void publishDps(String s, final IResultCallback iResultCallback) {
        L.i(TAG, "publishDps:" + s + " this " + this);
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(mDevId);
        if (deviceBean != null) {
            // Traced cases: with the network available and a device that is not virtual and
            // neither cloud- nor locally online, the branch is taken and status 12 sends over BLE.
            // A virtual device with the network up skips it and goes to Wi-Fi.
            boolean cloudConnected = NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext());
            if (!cloudConnected || (!deviceBean.isVirtual() && !deviceBean.isCloudOnline() && !deviceBean.getIsLocalOnline())) {
                int bleStatus = TuyaBleManager.INSTANCE.getBleDeviceStatus(mDevId);
                if (bleStatus == 12) {
                    L.d(TAG, "publishDps: ble channel");
                    TuyaBleManager.INSTANCE.publishDps(mDevId, s, mUuid, iResultCallback);
                } else {
                    // Outside status 12 the send still goes to wifiDevice, which reports its own
                    // result through the callback.
                    L.d(TAG, "publishDps:  error channel");
                    if (wifiDevice != null) {
                        wifiDevice.publishDps(s, iResultCallback);
                    }
                }
            } else {
                //wifi 处理 是否包括虚拟设备
                L.d(TAG, "publishDps: wifi publish channel cloudOnline = " + deviceBean.isCloudOnline() + ", localOnline = " + deviceBean.getIsLocalOnline());
                // Covers a reachable network with any cloud-online, locally online or virtual
                // device; the dps go through the Wi-Fi instance.
                if (wifiDevice != null) {
                    wifiDevice.publishDps(s, iResultCallback);
                }
            }
        } else if (iResultCallback != null) {
            iResultCallback.onError("error", "device not found");
        }
    }

    @Override
    public void publishDps(String s, TYDevicePublishModeEnum tyDevicePublishModeEnum, IResultCallback iResultCallback) {
        // This publish-mode variant always goes to Wi-Fi and has no Bluetooth fallback.
        if (wifiDevice != null) {
            wifiDevice.publishDps(s, tyDevicePublishModeEnum, iResultCallback);
        }
    }

    /**
     * 查询设备连接状态
     */
    @Override
    public boolean isMqttConnect() {
        if (wifiDevice != null) {
            // The connection state comes only from the Wi-Fi instance; without one it reports
            // false.
            return wifiDevice.isMqttConnect();
        }
        return false;
    }

    @Override
    public void registerDevListener(IDevListener iDevListener) {
        L.d(TAG, "registerDevListener() called with: iDevListener = [" + iDevListener + "]");
        // Repeated registrations hand the new listener to the same monitor instead of creating
        // another one.
        if (eventMonitor == null) {
            eventMonitor = new BleWifiDeviceMonitor(mDevId, mUuid, wifiDevice);
        }
        eventMonitor.setDevListener(iDevListener);
    }

    @Override
    public void unRegisterDevListener() {
        // Unregistering destroys the whole monitor, unlike TuyaBleDevice, which keeps its monitor
        // until onDestroy.
        if (eventMonitor != null) {
            eventMonitor.onDestroy();
            eventMonitor = null;
        }
    }

    @Override
    public void getDp(String s, IResultCallback iResultCallback) {
        // The dp queries, signal requests, warnings, upgrade status, properties, statistics,
        // commands and icon below are all pure pass-throughs to the Wi-Fi instance.
        if (wifiDevice != null) {
            wifiDevice.getDp(s, iResultCallback);
        }
    }

    @Override
    public void getDpList(List<String> list, IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDpList(list, iResultCallback);
        }
    }

    @Override
    public void queryData(String s, IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.queryData(s, iResultCallback);
        }
    }

    @Override
    public void requestWifiSignal(WifiSignalListener wifiSignalListener) {
        if (wifiDevice != null) {
            wifiDevice.requestWifiSignal(wifiSignalListener);
        }
    }


    @Override
    public void getInitiativeQueryDpsInfoWithDpsArray(List<Integer> list, IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.getInitiativeQueryDpsInfoWithDpsArray(list, iResultCallback);
        }
    }

    @Override
    public void registerWarnMessageListener(IWarningMsgListener iWarningMsgListener) {
        if (wifiDevice != null) {
            wifiDevice.registerWarnMessageListener(iWarningMsgListener);
        }
    }

    @Override
    public void registerUpgradeStatusListener(ITuyaDeviceUpgradeStatusCallback iTuyaDeviceUpgradeStatusCallback) {
        if (wifiDevice != null) {
            wifiDevice.registerUpgradeStatusListener(iTuyaDeviceUpgradeStatusCallback);
        }
    }

    @Override
    public void resetFactory(final IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.resetFactory(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (iResultCallback != null) {
                        iResultCallback.onError(code, error);
                    }
                }

                @Override
                public void onSuccess() {
                    // Mirrors removeDevice: the local reset runs only when the status is 12, its
                    // result is not passed on, and the caller gets onSuccess either way.
                    boolean onLine = TuyaBleManager.INSTANCE.getBleDeviceStatus(mDevId) == 12;
                    if (onLine) {
                        //同时删除本地
                        TuyaBleManager.INSTANCE.resetFactory(mUuid, new IResultCallback() {
                            @Override
                            public void onError(String code, String error) {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                    if (iResultCallback != null) {
                        iResultCallback.onSuccess();
                    }
                }
            });
        } else if (iResultCallback != null) {
            iResultCallback.onError("error", "not found device");
        }
    }

    @Override
    public void getDeviceProperty(IPropertyCallback<Map> iPropertyCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDeviceProperty(iPropertyCallback);
        }
    }

    @Override
    public void saveDeviceProperty(String s, String s1, IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.saveDeviceProperty(s, s1, iResultCallback);
        }
    }

    @Override
    public void getDataPointStat(DataPointTypeEnum dataPointTypeEnum, long date, int variableCycle, String dpId, IGetDataPointStatCallback iGetDataPointStatCallback) {
        if (wifiDevice != null) {
            wifiDevice.getDataPointStat(dataPointTypeEnum, date, variableCycle, dpId, iGetDataPointStatCallback);
        }
    }

    @Override
    public void registerDeviceListener(IDeviceListener iDeviceListener) {
        if (wifiDevice != null) {
            wifiDevice.registerDeviceListener(iDeviceListener);
        }
    }

    @Override
    public void publishCommands(Map<String, Object> map, IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.publishCommands(map, iResultCallback);
        }
    }

    @Override
    public void updateIcon(File file, IResultCallback iResultCallback) {
        if (wifiDevice != null) {
            wifiDevice.updateIcon(file, iResultCallback);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the monitor first, then the wrapped Wi-Fi instance; the wifiDevice reference
        // itself is kept.
        L.d(TAG, "onDestroy() called");
        if (eventMonitor != null) {
            eventMonitor.onDestroy();
            eventMonitor = null;
        }
        if (wifiDevice != null) {
            wifiDevice.onDestroy();
        }
    }
}
