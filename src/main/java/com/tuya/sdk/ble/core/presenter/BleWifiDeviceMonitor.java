/*
 * Bridges one device reachable over both Wi-Fi and BLE to a single IDevListener. The constructor
 * subscribes to the shared event bus for BLE link events, registers a BLE notify listener by UUID,
 * and adds a listener to the Wi-Fi device. Their callbacks forward data points and status to the
 * listener given to setDevListener. A BLE offline state is merged with the cloud and local online
 * state. onDestroy undoes these registrations.
 */
package com.tuya.sdk.ble.core.presenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.event.BLELinkEvent;
import com.tuya.smart.interior.event.BLELinkEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class BleWifiDeviceMonitor implements IEventMonitor, BLELinkEvent {

    private static final String TAG = "BleWifiDeviceMonitor";

    private String mDevId;
    private String mUuid;
    private ITuyaDevice mWifiDevice;
    private IDevListener mIDevListener;
    /**
     * Records whether BLE notify registration succeeded; while it is false, onEvent retries
     * registration when the device reports a BLE link.
     */
    private boolean mIsRegisterNotifyListenerOver;

    public BleWifiDeviceMonitor(String devId, String uuid, ITuyaDevice wifiDevice) {
        L.d(TAG, "BleWifiDeviceMonitor() called with: devId = [" + devId + "], uuid = [" + uuid + "] this = " + this);

        TuyaSdk.getEventBus().register(this);

        mDevId = devId;
        mUuid = uuid;
        // The listener fields are initialized before this constructor body runs, so they are
        // non-null here.
        mIsRegisterNotifyListenerOver = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(mUuid, mOnBLENotifyListener);
        mWifiDevice = wifiDevice;
        if (mWifiDevice != null) {
            mWifiDevice.registerDevListener(wifiDevListener);
        }
    }

    /**
     * Callbacks that arrive before this is set, or after onDestroy clears it, are dropped.
     */
    public void setDevListener(IDevListener devListener) {
        mIDevListener = devListener;
    }

    @Override
    public void onDestroy() {
        TuyaSdk.getEventBus().unregister(this);
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(mUuid, mOnBLENotifyListener);
        mIsRegisterNotifyListenerOver = false;
        mIDevListener = null;
        wifiDevListener = null;
        if (mWifiDevice != null) {
            mWifiDevice.unRegisterDevListener();
        }
    }

    private IDevListener wifiDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            if (mIDevListener != null) {
                DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
                // Wi-Fi data points are forwarded only when the device record is unknown or the
                // device is online in the cloud or locally.
                if (deviceBean == null || (deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline())) {
                    mIDevListener.onDpUpdate(devId, dpStr);
                }
            }
        }

        @Override
        public void onRemoved(String devId) {
            if (mIDevListener != null) {
                mIDevListener.onRemoved(devId);
            }
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            L.d(TAG, "WIFI onStatusChanged() called with: devId = [" + devId + "], online = [" + online + "] this = " + this + ", mIDevListener= " + mIDevListener);
            // Losing Wi-Fi queues a BLE connection task for this device, passed as a one-element
            // JSON array of its id.
            if (!online) {
                List<String> idList = new ArrayList<>();
                idList.add(devId);
                TuyaBleManager.INSTANCE.addConnectTask(JSON.toJSONString(idList));
            }
            if (mIDevListener != null) {
                mIDevListener.onStatusChanged(devId, online);
            }
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
            if (mIDevListener != null) {
                mIDevListener.onNetworkStatusChanged(devId, status);
            }
        }

        @Override
        public void onDevInfoUpdate(String devId) {
            if (mIDevListener != null) {
                mIDevListener.onDevInfoUpdate(devId);
            }
        }
    };

    private OnBleNotifyListener mOnBLENotifyListener = new OnBleNotifyListener() {

        @Override
        public void onCmdAckSucc() {

        }

        @Override
        public void onNotifyDpStatus(String dps) {
            if (mIDevListener != null) {
                L.i(TAG, "onNotifyDpStatus: update dps");
                // BLE data points are reported under the monitor's own device id, because this
                // callback carries none.
                mIDevListener.onDpUpdate(mDevId, dps);
            } else {
                L.e(TAG, "mIDevListener is null --- " + BleWifiDeviceMonitor.this);
            }
        }
    };

    @Override
    public void onEvent(BLELinkEventModel bleLinkEventModel) {
        L.d(TAG, "BLELinkEventModel  isOnline = " + bleLinkEventModel.isOnline() + ",devId = " + bleLinkEventModel.getDevId() + ", mIDevListener = " + mIDevListener);
        // Retries registration only on an online event for this device, and only when the earlier
        // attempt failed.
        if (bleLinkEventModel.isOnline() && TextUtils.equals(bleLinkEventModel.getDevId(), mDevId)) {
            if (!mIsRegisterNotifyListenerOver) {
                mIsRegisterNotifyListenerOver = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(mUuid, mOnBLENotifyListener);
            }
        }
        if (mIDevListener != null) {
            if (TextUtils.equals(bleLinkEventModel.getDevId(), mDevId)) {
                boolean mergeStatus = bleLinkEventModel.isOnline();
                // A BLE offline event is reported as online while the cached device is still
                // online in the cloud or locally; with BLE down but the cloud up, this reports
                // true.
                if (!mergeStatus) {
                    DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(mDevId);
                    if (deviceBean != null && (deviceBean.isCloudOnline() || deviceBean.getIsLocalOnline())) {
                        mergeStatus = true;
                    }
                }
                mIDevListener.onStatusChanged(mDevId, mergeStatus);
            }
        }
    }

}
