/*
 * Watches one device, identified by a device id and a uuid, and turns BLE notifications, event-bus
 * events and MQTT mesh messages about it into calls on a single IDevListener. The constructor
 * subscribes to the BLE notify channel, the SDK event bus and two MQTT message types. onDestroy
 * undoes all three, while unregisterDevListener only drops the listener and the BLE subscription.
 * Data-point payloads from BLE notifications, MQ_4 messages and Zigbee events all go through
 * onDpUpdate, and online or offline signals go through notifyStatusChanged, which merges local BLE
 * state with cloud state. Parent and node ids are read again from ModuleBusiness on each event
 * instead of being cached.
 */
package com.tuya.sdk.ble.core.presenter;

import android.text.TextUtils;

import com.tuya.sdk.ble.BusinessLog;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.WiFiOperateController;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.response.OnBleNotifyListener;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.IDeviceMqttProtocolListener;
import com.tuya.smart.interior.device.confusebean.MQ_25_MeshOnlineStatusUpdateBean;
import com.tuya.smart.interior.device.confusebean.MQ_4_MeshDpUpdateBean;
import com.tuya.smart.interior.event.BLELinkEvent;
import com.tuya.smart.interior.event.BLELinkEventModel;
import com.tuya.smart.interior.event.DevUpdateEvent;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.interior.event.DeviceUpdateEvent;
import com.tuya.smart.interior.event.DeviceUpdateEventModel;
import com.tuya.smart.interior.event.MeshRelationUpdateEvent;
import com.tuya.smart.interior.event.MeshRelationUpdateEventModel;
import com.tuya.smart.interior.event.SubDeviceRelationUpdateEvent;
import com.tuya.smart.interior.event.SubDeviceRelationUpdateEventModel;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEvent;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each implemented interface is an event-bus callback, so the instance receives these events only
 * between the register call in the constructor and the unregister call in onDestroy.
 */
public final class TuyaBleMonitor implements
        BLELinkEvent,
        NetWorkStatusEvent,
        DeviceUpdateEvent,
        ZigbeeSubDevDpUpdateEvent,
        MeshRelationUpdateEvent,
        DevUpdateEvent, SubDeviceRelationUpdateEvent {

    private static final String TAG = "TuyaBleMonitor";

    private IDevListener mIDevListener;
    private String mDevId;
    private String mUuid;
    private String mDeviceName = "";
    /**
     * Holds whether BLE notify registration succeeded. While it is false, the next online
     * BLELinkEvent for this device retries the registration.
     */
    private boolean mIsRegisterNotifyListenerOver = false;
    private ITuyaDeviceListManager iTuyaDeviceListManager;

    public TuyaBleMonitor(String devId, String uuid) {
        this.mDevId = devId;
        this.mUuid = uuid;
        // The result is kept so that a failed registration here can be retried later in
        // onEvent(BLELinkEventModel).
        mIsRegisterNotifyListenerOver = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(mUuid, mOnBLENotifyListener);
        TuyaSdk.getEventBus().register(this);

        ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (iTuyaDevicePlugin != null) {
            // Without the device plugin this field stays null, and the MQTT listeners are neither
            // registered nor unregistered.
            iTuyaDeviceListManager = iTuyaDevicePlugin.getSyteNoDeviceInstance();
        }

        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(mDevId);
        if (deviceBean != null) {
            String mParentId = deviceBean.getParentId();
            String mNodeId = deviceBean.getNodeId();
            mDeviceName = deviceBean.getName();
            String mMeshId = deviceBean.getMeshId();
            saveLog("TuyaBleMonitor() called with: devId = [" + devId + "], uuid = [" +
                    uuid + "], mParentId= " + mParentId + ", mDeviceName=" + mDeviceName + ", " +
                    "mNodeId = " + mNodeId + "," +
                    "meshId  = " + mMeshId);
            // Cached data is pushed here only when a network is available. Otherwise the
            // NetWorkStatusEvent handler pushes it when an available-network event arrives.
            if (NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext())) {
                TuyaBleManager.INSTANCE.uploadCacheData(mDevId);
            }
        }
        if (iTuyaDeviceListManager != null) {
            iTuyaDeviceListManager.registerDeviceMqttListener(MQ_25_MeshOnlineStatusUpdateBean.class, mq_25_receiver);
            iTuyaDeviceListManager.registerDeviceMqttListener(MQ_4_MeshDpUpdateBean.class, mq_4_receiver);
        }
    }

    public void registerDevListener(IDevListener listener) {
        saveLog("registerDevListener: listener = " + listener);
        mIDevListener = listener;
    }

    /**
     * Unlike onDestroy, this keeps the event-bus and MQTT subscriptions, so events still arrive
     * but reach no listener. Because the flag is reset, the next online BLELinkEvent for this
     * device registers the BLE notify listener again.
     */
    public void unregisterDevListener() {
        saveLog("unregisterDevListener: ");
        mIsRegisterNotifyListenerOver = false;
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(mUuid, mOnBLENotifyListener);
        mIDevListener = null;
    }

    public void onDestroy() {
        saveLog("onDestroy: ");
        mIDevListener = null;
        mIsRegisterNotifyListenerOver = false;
        TuyaBleManager.INSTANCE.unregisterBLENotifyListener(mUuid, mOnBLENotifyListener);
        TuyaSdk.getEventBus().unregister(this);
        if (iTuyaDeviceListManager != null) {
            iTuyaDeviceListManager.unRegisterDeviceMqttListener(MQ_25_MeshOnlineStatusUpdateBean.class, mq_25_receiver);
            iTuyaDeviceListManager.unRegisterDeviceMqttListener(MQ_4_MeshDpUpdateBean.class, mq_4_receiver);
        }
    }

    @Override
    public void onEvent(BLELinkEventModel bleLinkEventModel) {
        saveLog("onEvent() called with: bleLinkEventModel = [" + bleLinkEventModel + "]");
        // Only an online event for this device retries the BLE notify registration, and only while
        // no earlier attempt has succeeded.
        if (bleLinkEventModel.isOnline() && TextUtils.equals(bleLinkEventModel.getDevId(), mDevId)) {
            if (!mIsRegisterNotifyListenerOver) {
                mIsRegisterNotifyListenerOver = TuyaBleManager.INSTANCE.registerOnBLENotifyListener(mUuid, mOnBLENotifyListener);
            }
        }
        // Both online and offline link events for this device lead to a status recalculation.
        if (mIDevListener != null && TextUtils.equals(bleLinkEventModel.getDevId(), mDevId)) {
            notifyStatusChanged();
        }
    }

    @Override
    public void onEvent(NetWorkStatusEventModel eventModel) {
        // Cache upload runs for any available-network event, whether or not a listener is set, and
        // is not filtered by device.
        if (eventModel.isAvailable()) {
            TuyaBleManager.INSTANCE.uploadCacheData(mDevId);
        }


        if (mIDevListener != null) {
            mIDevListener.onNetworkStatusChanged(mDevId, eventModel.isAvailable());
        }
    }


    public void onEventMainThread(DeviceUpdateEventModel event) {
        saveLog("DeviceUpdateEventModel:  event = " + event.getDevId() + ", model = " + event.getMode());
        if (TextUtils.equals(event.getDevId(), mDevId)) {
            if (mIDevListener != null) {
                // Mode 1 is passed on as a removal and mode 2 as an info update. Any other mode is
                // ignored.
                if (event.getMode() == 1) {
                    mIDevListener.onRemoved(mDevId);
                } else if (event.getMode() == 2) {
                    mIDevListener.onDevInfoUpdate(mDevId);
                }

            }
        }
    }


    public void onEventMainThread(ZigbeeSubDevDpUpdateEventModel event) {
        saveLog("ZigbeeSubDevDpUpdateEventModel: bean " + event.getMeshId() + ", dps = " + event.getDps() + ", devId = " + event.getDevId() + ", name = " + mDeviceName
                + ", mIDevListener = " + mIDevListener);
        // The event's mesh id is looked up as a device. The DPs apply only when that device is
        // this device's parent and the event names this device.
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(event.getMeshId());
        if (parentBean == null) {
            return;
        }

        if (TextUtils.equals(getParentId(), parentBean.getDevId()) && TextUtils.equals(event.getDevId(), mDevId)) {
            onDpUpdate(event.getDps());
        }
    }

    public void onEventMainThread(MeshRelationUpdateEventModel event) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(mDevId);
        if (deviceBean == null) {
            return;
        }
        // cids is a comma-separated list of node ids. A match with this device's node id triggers
        // one status refresh; for example "0a,0b" with node id "0b" notifies once and returns.
        String[] cids = event.getCids().split(",");
        for (String nodeId : cids) {
            if (TextUtils.equals(nodeId, deviceBean.getNodeId())) {
                notifyStatusChanged();
                return;
            }
        }
    }

    public void onEventMainThread(SubDeviceRelationUpdateEventModel event) {
        L.d(TAG, "SubDeviceRelationUpdateEventModel event meshId = "
                + event.getMeshId() + ", devId = " + event.getDevId() + ",type = " + event.getType());
        if (TextUtils.equals(event.getDevId(), mDevId)) {
            notifyStatusChanged();
        }
    }

    @Override
    public void onEventMainThread(DevUpdateEventModel event) {
        // Reacts to updates of the parent device rather than this device. getParentId is looked up
        // again for each event, so a changed parent is picked up.
        if (TextUtils.equals(event.getDevId(), getParentId())) {
            saveLog("DevUpdateEventModel() called with: event = [" + event.getGwId() +
                    "], devId = " + event.getDevId() + ",name = " + mDeviceName + ",listener = " + mIDevListener);
            notifyStatusChanged();
        }
    }

    /**
     * Returns an empty string when the device bean is not found.
     */
    private String getParentId() {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(mDevId);
        return deviceBean != null ? deviceBean.getParentId() : "";
    }

    /**
     * Uses the same parent and device filter as the Zigbee DP event before forwarding the DPs.
     */
    private void on_MQ_4_Result(MQ_4_MeshDpUpdateBean bean) {
        saveLog("on_MQ_4_Result: bean " + bean.getMeshId() + ", dps = " + bean.getDps() + ", devId = " + bean.getDevId());
        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(bean.getMeshId());
        if (parentBean == null) {
            return;
        }

        if (TextUtils.equals(getParentId(), parentBean.getDevId()) && TextUtils.equals(bean.getDevId(), mDevId)) {
            onDpUpdate(bean.getDps());
        }
    }


    /**
     * Reached from BLE notifications, MQ_4 messages and Zigbee events. Null, empty and "{}"
     * payloads are dropped, as is everything while no listener is set.
     */
    public void onDpUpdate(String dps) {
        saveLog("onDpUpdate() called with: dps = [" + dps + "], name = " + mDeviceName + ", mIDevListener = " + mIDevListener);
        if (mIDevListener != null) {
            if (!TextUtils.isEmpty(dps) && !TextUtils.equals(dps, "{}")) {
                mIDevListener.onDpUpdate(mDevId, dps);
            }
        }
    }

    private IDeviceMqttProtocolListener<MQ_4_MeshDpUpdateBean> mq_4_receiver = new IDeviceMqttProtocolListener<MQ_4_MeshDpUpdateBean>() {

        @Override
        public void onResult(MQ_4_MeshDpUpdateBean bean) {
            on_MQ_4_Result(bean);
        }

    };

    private OnBleNotifyListener mOnBLENotifyListener = new OnBleNotifyListener() {
        @Override
        public void onNotifyDpStatus(String dps) {
            onDpUpdate(dps);
        }

        // Command acknowledgements are ignored by this monitor.
        @Override
        public void onCmdAckSucc() {

        }
    };



    private IDeviceMqttProtocolListener<MQ_25_MeshOnlineStatusUpdateBean> mq_25_receiver = new IDeviceMqttProtocolListener<MQ_25_MeshOnlineStatusUpdateBean>() {
        @Override
        public void onResult(MQ_25_MeshOnlineStatusUpdateBean bean) {
            on_MQ_25_Result(bean);
        }
    };


    private void on_MQ_25_Result(MQ_25_MeshOnlineStatusUpdateBean bean) {
        saveLog("MQ_25_MeshOnlineStatusUpdateBean: bean online = " + bean.getOnline() + ",offline = "
                + bean.getOffline() + ", meshId = " + bean.getMeshId() + ", devId = " + bean.getDevId());

        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(mDevId);
        if (deviceBean == null) {
            return;
        }

        DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(bean.getMeshId());
        if (parentBean == null) {
            return;
        }
        // Offline and online node lists are merged, and a null list is skipped. The first match
        // notifies and returns, so a node listed in both lists still gives one notification.
        if (TextUtils.equals(getParentId(), parentBean.getDevId())) {
            List<String> nodeIds = new ArrayList<>();
            if (bean.getOffline() != null) {
                nodeIds.addAll(bean.getOffline());
            }
            if (bean.getOnline() != null) {
                nodeIds.addAll(bean.getOnline());
            }
            for (String s : nodeIds) {
                if (TextUtils.equals(deviceBean.getNodeId(), s)) {
                    notifyStatusChanged();
                    return;
                }
            }
        }
    }
    
    /**
     * Computes one merged online flag and sends it to the listener. The cloud lookup runs only
     * when the local BLE check fails, and isLocalOnline keeps the BLE-only result for the log
     * line.
     */
    private void notifyStatusChanged() {
        // local BLE state 12 means connected; otherwise fall back to the cloud online state
        boolean mergeStatus = TuyaBleManager.INSTANCE.getBleDeviceStatus(mDevId) == 12;
        boolean isLocalOnline = mergeStatus;
        if (!mergeStatus) {
            mergeStatus = WiFiOperateController.INSTANCE.isBleDeviceCloudOnline(mDevId);
        }
        saveLog("notifyStatusChanged: mergeStatus = " + mergeStatus
                + ", isLocalOnline = " + isLocalOnline
                + ", device = " + mDeviceName + ", uuid = " + mUuid
                + ",listener = " + mIDevListener);
        if (mIDevListener != null) {
            mIDevListener.onStatusChanged(mDevId, mergeStatus);
        }
    }

    /**
     * Writes each message both to logcat and to the persisted business log under "local_monitor".
     */
    public void saveLog(String content) {
        L.i(TAG, content);
        BusinessLog.mInstance.saveConfigLog("local_monitor", content);
    }

}
