/*
 * Sends beacon-style BLE requests to single devices and groups through BeaconConnector. These
 * cover dp publishing, adding to and removing from a local group, factory reset and status pings.
 * Devices are looked up through ModuleBusiness, and groups through the device plugin's data
 * manager. mConnector carries commands and dp uploads, while pingConnector carries only status
 * pings. Both report pongs to onPongReceived, which works with ping errors to keep
 * mDeviceLocalOnlineStatus up to date and post DevUpdateEventModel events. An add whose localId is
 * missing from the device's reply goes on to a cloud check (LocalIdResultListener), then a delete,
 * then RetryCallback and RetryRunnable, which re-run the add.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.ble.ITuyaBeaconManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager implements ITuyaBeaconManager, Handler.Callback,
    BeaconConnector.DpUploadListener, BeaconConnector.PongListener {
    public static final String TAG = "tyble_BeaconManager";
    /**
     * Prepended to a group's localId by getGroupMac to form the address for group-wide requests;
     * localId "0a" gives "FFFFFFFFFF0a".
     */
    public static final String GROUP_MAC_PREFIX = "FFFFFFFFFF";
    /**
     * Connector for commands and dp uploads; while it reports connected, queryDevicesStatus and
     * pingBeaconDevice send nothing.
     */
    public final BeaconConnector mConnector;
    /**
     * Main-looper handler that spaces out status pings and schedules RetryRunnable;
     * queryDevicesStatus removes all of its pending work, and that includes a scheduled retry.
     */
    public final SafeHandler mHandler;
    public final DeviceCommandBusiness mBeaconBusiness;
    public final BeaconDpsCache mDpsCache;
    /**
     * Ping-only connector, so its queue can be cleared (clearAll) or trimmed per MAC (removeTask)
     * without touching command requests.
     */
    public final BeaconConnector pingConnector;
    /**
     * Local reachability per devId: a missing entry counts as online, a ping error stores false,
     * and a pong after false stores true.
     */
    public final HashMap<String, Boolean> mDeviceLocalOnlineStatus;

    /**
     * mDpsCache is built after mBeaconBusiness because it takes that instance; both connectors
     * report pongs to this object, but only mConnector reports dp uploads.
     */
    public BeaconManager() {
        mHandler = new SafeHandler(Looper.getMainLooper(), this);
        mConnector = new BeaconConnector();
        mConnector.setDpListener(this);
        mConnector.setPongListener(this);

        pingConnector = new BeaconConnector();
        pingConnector.setPongListener(this);
        mBeaconBusiness = new DeviceCommandBusiness();
        mDpsCache = new BeaconDpsCache(mBeaconBusiness);
        mDeviceLocalOnlineStatus = new HashMap<>(16);
    }

    /**
     * Returns the one instance created when SingletonHolder is first initialised.
     */
    public static BeaconManager getInstance() {
        return SingletonHolder.getInstance2();
    }

    private String getGroupMac(String localId) {
        return GROUP_MAC_PREFIX + localId;
    }

    /**
     * DpRequestBuilder turns the dps string into parallel lists of ids, types and payload
     * packages. A null or empty result, or any payload longer than 6 bytes, is reported through
     * the callback and nothing is sent.
     */
    private void sendDpBeacon(String devId, String mac, String securityKey, String dps, final IResultCallback iControlCallback) {
        DpRequestBuilder.ParsedDps parsedDps = DpRequestBuilder.parseDpsRequest(2, devId, dps);
        List<Integer> dpIdList = parsedDps.dpIds;
        if (dpIdList == null || parsedDps.dpTypes == null || parsedDps.dpPackages == null || dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            if (iControlCallback != null) {
                iControlCallback.onError("error", "no dps or dps is invalid");
            }
            return;
        }
        // 单个dp数据长度不能超过6
        for (RequestPackage requestPackage : parsedDps.dpPackages) {
            if (requestPackage.getLen() > 6) {
                L.e(TAG, "sendDps dpIdList is illegal");
                if (iControlCallback != null) {
                    iControlCallback.onError("error", "dps is illegal");
                }
                return;
            }
        }
        // A frame is built only when exactly one dp was parsed: packHeaderFrame uses the first id,
        // type, length and data, and the frame goes out as cmd 7 on mConnector with one timeout
        // retry and a 2000 ms duration.
        if (parsedDps.dpIds.size() == 1) {
            byte[] dpBytes = BleAdvCodec.packHeaderFrame(parsedDps.dpIds.get(0),
                    parsedDps.dpTypes.get(0), parsedDps.dpPackages.get(0).getLen(), parsedDps.dpPackages.get(0).getData());
            if (dpBytes == null) {
                return;
            }
            BeaconRequest request = new BeaconRequest.Builder()
                    .withCmd((byte) 7)
                    .withParams(dpBytes)
                    .withSecretKey(securityKey)
                    .withMac(mac)
                    .withTimeoutRetryCount(1)
                    .withDuration(2000L)
                    .withDevId(devId)
                    .build();
            mConnector.sendBeacon(request);
        }
    }

    /**
     * 发送设备加入分组请求
     *
     * @param devId       设备id
     * @param localId     localId
     * @param callback    加入分组请求的回调
     */
    final void sendAddRequest(String devId, String localId, final IResultCallback callback) {
        // Package-private so RetryRunnable can re-issue it. The device must be known to
        // ModuleBusiness and pass isBothWay, or the callback gets an error.
        final DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "deviceBean not found");
            }
            return;
        }
        if (!isBothWay(deviceBean)) {
            if (callback != null) {
                callback.onError("error", "device not support");
            }
            return;
        }
        // Sent as cmd 8 with params 0x00 followed by the localId bytes, using the device's own MAC
        // and local key. Only a cmd 9 reply whose first byte is 2 is claimed, and it goes to
        // checkGroup; any other reply is left unclaimed by returning false.
        final BeaconRequest request = new BeaconRequest.Builder()
            .withCmd((byte) 8)
            .withParams(generateParams((byte) 0x00, localId))
            .withMac(deviceBean.getMac())
            .withSecretKey(deviceBean.getLocalKey())
            .withDevId(deviceBean.getDevId())
            .withTransport(new BeaconConnector.BeaconCallback() {
                @Override
                public boolean onMessage(int cmd, BytePayload payload) {
                    if (cmd == 9
                        && payload.firstByte() == 2) {
                        checkGroup(devId, payload, localId, callback);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            }).build();
        mConnector.sendBeacon(request);
    }

    /**
     * 校验设备返回的 localId 列表，未匹配时向云端查询并重试
     *
     * @param devId      设备 id
     * @param params     设备的返回数据，包含设备中已有的 localId 信息
     * @param localId    要加入的分组 localId
     * @param callback   结果回调
     */
    private void checkGroup(String devId, BytePayload params, String localId, IResultCallback callback) {
        byte[] data = params.getData();
        List<String> localIds = new ArrayList<String>();
        //校验localId
        for (int i = 1, length = Math.min(data.length, 9); i < length; i++) {
            String deviceLocalId = Integer.toHexString(data[i] & 0xFF);
            if (deviceLocalId.length() < 2) {
                // Pads one digit to two: 0x05 gives "5", then "05".
                deviceLocalId = 0 + deviceLocalId;
            }
            localIds.add(deviceLocalId);
            if (deviceLocalId.equals(localId)) {
                L.e(TAG, "beacon add device success， localId = " + localId);
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
        }

        L.e(TAG, "no match localId = " + localId + ",     params = " + ByteUtil.bytesToHex(data));
        // 重试机制
        mBeaconBusiness.validateLocalGroup(devId, localIds, new LocalIdResultListener(this, callback, localIds, devId, localId));
    }

    /**
     * Package-private because LocalIdResultListener also calls it. It sends the same cmd 8 as an
     * add, but with op byte 0x01 and without the isBothWay check, and it counts as successful on
     * the same cmd 9 reply with first byte 2.
     */
    final void sendDeleteRequest(String devId, String localId, final IResultCallback callback) {
        final DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "deviceBean not found, devId = " + devId);
            }
            return;
        }
        BeaconRequest request = new BeaconRequest.Builder()
            .withCmd((byte) 8)
            .withParams(generateParams((byte) 0x01, localId))
            .withDevId(deviceBean.getDevId())
            .withMac(deviceBean.getMac())
            .withSecretKey(deviceBean.getLocalKey())
            .withTransport(new BeaconConnector.BeaconCallback() {
                @Override
                public boolean onMessage(int cmd, BytePayload payload) {
                    if (cmd == 9 && payload.firstByte() == 2) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            }).build();
        mConnector.sendBeacon(request);
    }

    /**
     * Skipped while mConnector is connected. Sends cmd 3 with param byte 2 on pingConnector, with
     * one retry and a 1500 ms duration. A cmd 4 reply with first byte 2 is claimed without
     * changing state here, because the online mark comes from onPongReceived. An error marks the
     * device offline and posts an update event, even if it was already offline.
     */
    private void pingBeaconDevice(final DeviceBean bean) {
        if (mConnector.isConnected()) {
            return;
        }

        BeaconRequest.Builder builder = new BeaconRequest.Builder()
            .withCmd((byte) 3)
            .withParamByte((byte) 2)
            .withMac(bean.getMac())
            .withSecretKey(bean.getLocalKey())
            .withDevId(bean.getDevId())
            .withTimeoutRetryCount(1)
            .withDuration(1500L)
            .withTransport(new BeaconConnector.BeaconCallback() {
                @Override
                public boolean onMessage(int cmd, BytePayload payload) {
                    if (cmd == 4
                        && payload.firstByte() == 2) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    mDeviceLocalOnlineStatus.put(bean.getDevId(), false);
                    notifyDevChanged(bean.getDevId());
                }
            });
        pingConnector.sendBeacon(builder.build());
    }

    /**
     * Posts a DevUpdateEventModel with the devId as both arguments on the SDK event bus.
     */
    private void notifyDevChanged(String devId) {
        final DevUpdateEventModel eventModel = new DevUpdateEventModel(devId, devId);
        TuyaSdk.getEventBus().post(eventModel);
    }

    /**
     * Returns null if the plugin service, its data manager or the group is absent; callers report
     * null as "group not found".
     */
    private GroupBean getGroupBean(long groupId) {
        ITuyaDevicePlugin servicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        ITuyaHomeDataManager dataInstance = null;
        if (servicePlugin != null) {
            dataInstance = servicePlugin.getDataInstance();
        }
        GroupBean groupBean = null;
        if (dataInstance != null) {
            groupBean = dataInstance.getGroupBean(groupId);
        }
        return groupBean;
    }

    /**
     * Puts the op byte first, then the bytes decoded from localId. If hexToBytes yields {0x0A}, op
     * 0x01 gives {0x01, 0x0A}. The result is null when decoding yields null or no bytes.
     */
    private byte[] generateParams(byte operType, String localId) {
        byte[] bytes = ByteUtil.hexToBytes(localId);
        byte[] result = null;
        if (bytes != null && bytes.length > 0) {
            result = new byte[bytes.length + 1];
            result[0] = operType;
            System.arraycopy(bytes, 0, result, 1, bytes.length);
        }
        return result;
    }

    /**
     * Reads the "beaconData" JSON string from meta and parses its "flag" as hex. Only then can it
     * return true, and only when bit 0x80 of the low byte is clear: "7f" gives true, "80" gives
     * false. A missing meta, beaconData or flag gives false, and a non-hex flag throws
     * NumberFormatException.
     */
    private boolean isBothWay(DeviceBean bean) {
        Map meta = bean.getMeta();
        if (meta == null) {
            return false;
        }
        String beaconData = (String) meta.get("beaconData");
        if (beaconData != null) {
            Map map = (Map) JSON.parse(beaconData);
            if (map == null) {
                return false;
            }
            String flag = (String) map.get("flag");
            if (flag == null) {
                return false;
            }
            byte b = (byte) Integer.parseInt(flag, 16);
            return (b & 0x80) == 0;
        }
        return false;
    }

    /**
     * True only when beaconData's "pv" is exactly the string "00"; a number or any other string
     * gives false.
     */
    private boolean isSupportSend(DeviceBean bean) {
        Map meta = bean.getMeta();
        if (meta == null) {
            return false;
        }
        String beaconData = (String) meta.get("beaconData");
        if (beaconData != null) {
            Map map = (Map) JSON.parse(beaconData);
            if (map == null) {
                return false;
            }
            Object pv = map.get("pv");
            return "00".equals(pv);
        }
        return false;
    }

    /**
     * The first query for a devId stores true, so a device with no recorded state reads as online
     * from then on.
     */
    public boolean isBeaconLocalOnline(String devId) {
        Boolean isOnline = mDeviceLocalOnlineStatus.get(devId);
        if (isOnline == null) {
            mDeviceLocalOnlineStatus.put(devId, true);
            return true;
        }
        return isOnline;
    }

    @Override
    public void publishDps(String devId, String dps, IResultCallback iControlCallback) {
        L.i(TAG, "sendDps() called with: dps = [" + dps + "], iControlCallback = [" + iControlCallback + "]");
        final DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "DeviceBean not found");
            }
            return;
        }
        if (isSupportSend(deviceBean)) {
            sendDpBeacon(devId, deviceBean.getMac(), deviceBean.getLocalKey(), dps, iControlCallback);
        }
        mDpsCache.onDpsReceived(devId, dps);
    }

    @Override
    public void publishGroupDps(long groupId, String dps, IResultCallback iControlCallback) {
        final GroupBean groupBean = getGroupBean(groupId);
        if (groupBean == null) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "GroupBean not found");
            }
            return;
        }
        List<DeviceBean> deviceBeans;
        deviceBeans = groupBean.getDeviceBeans();
        DeviceBean deviceBean = null;
        if (deviceBeans != null && deviceBeans.size() > 0) {
            deviceBean = deviceBeans.get(0);
        }
        if (deviceBean == null) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "GroupBean has not device");
            }
            return;
        }
        String mac = getGroupMac(groupBean.getLocalId());
        if (isSupportSend(deviceBean)) {
            sendDpBeacon(deviceBean.devId, mac, groupBean.getGroupKey(), dps, iControlCallback);
        }
        EventPublisher.postGroupDpsUpdate(groupId, dps);
    }

    @Override
    public void onDpUpload(String devId, long time, byte[] dpBytes) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {
            mDpsCache.bindDevice(deviceBean.getMac(), devId);
            mDpsCache.updateDpStatus(time, dpBytes);
        }
    }

    public BeaconConnector getTuyaBeaconConnector() {
        return mConnector;
    }

    @Override
    public void addDevice(String devId, long groupId, IResultCallback iControlCallback) {
        final GroupBean groupBean = getGroupBean(groupId);
        if (groupBean == null) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "groupBean not found, groupId = " + groupId);
            }
            return;
        }

        sendAddRequest(devId, groupBean.getLocalId(), iControlCallback);
    }

    @Override
    public void deleteDevice(String devId, long groupId, IResultCallback iControlCallback) {
        final GroupBean groupBean = getGroupBean(groupId);
        if (groupBean == null) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "groupBean not found, groupId = " + groupId);
            }
            return;
        }
        sendDeleteRequest(devId, groupBean.getLocalId(), iControlCallback);
    }

    /**
     * This is the group-addressed delete (op 0x01) with no callback, so failures are silent. Like
     * the group's dps, it goes out under the id of the group's first device.
     */
    @Override
    public void dismissGroup(long groupId) {
        // A missing group sends nothing; a group with no devices sends with a null devId.
        GroupBean groupBean = getGroupBean(groupId);
        if (groupBean != null) {
            String mac = getGroupMac(groupBean.getLocalId());
            List<DeviceBean> deviceBeans = groupBean.getDeviceBeans();
            BeaconRequest request = new BeaconRequest.Builder()
                .withCmd((byte) 8)
                .withDevId(deviceBeans == null || deviceBeans.isEmpty() ? null : deviceBeans.get(0).devId)
                .withParams(generateParams((byte) 0x01, groupBean.getLocalId()))
                .withMac(mac)
                .withSecretKey(groupBean.getGroupKey())
                .build();
            mConnector.sendBeacon(request);
        }
    }

    /**
     * Takes the bean directly instead of looking it up. Sends cmd 3 with param byte 3 on
     * mConnector, with one retry and a 2000 ms duration, and succeeds only on a cmd 4 reply whose
     * first byte is 5.
     */
    public void resetFactoryLocal(final DeviceBean deviceBean, final IResultCallback callback) {
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "deviceBean not found");
            }
            return;
        }
        BeaconRequest request = new BeaconRequest.Builder()
            .withCmd((byte) 3)
            .withParamByte((byte) 3)
            .withDevId(deviceBean.getDevId())
            .withMac(deviceBean.getMac())
            .withDuration(2000L)
            .withTimeoutRetryCount(1)
            .withSecretKey(deviceBean.getLocalKey())
            .withTransport(new BeaconConnector.BeaconCallback() {
                @Override
                public boolean onMessage(int cmd, BytePayload payload) {
                    if (cmd == 4
                        && payload.firstByte() == 5) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onError(String errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError(errorCode, errorMsg);
                    }
                }
            })
            .build();
        mConnector.sendBeacon(request);
    }

    @Override
    public void queryDevicesStatus(List<String> devIdList, IResultCallback iControlCallback) {
        if (devIdList == null || devIdList.isEmpty()) {
            if (iControlCallback != null) {
                iControlCallback.onError("error", "devIdList is empty");
            }
            return;
        }
        // 通道忙，不走查询
        if (mConnector.isConnected()) {
            return;
        }

        // Only devices known to ModuleBusiness that are beacons and pass both isBothWay and
        // isSupportSend are pinged; unknown ids are logged and skipped.
        List<DeviceBean> channelDevices = new ArrayList<>();
        for (String devId : devIdList) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean == null) {
                L.d(TAG, "getDeviceBean fail, deviceBean not found, devId = " + devId);
                continue;
            }
            if (deviceBean.isBeacon() && isBothWay(deviceBean) && isSupportSend(deviceBean)) {
                channelDevices.add(deviceBean);
            }
        }

        // Earlier pings are cancelled only when there is a new device to ping, so a call with no
        // eligible devices leaves earlier pings pending.
        if (channelDevices.size() > 0) {
            // 以最新的为准，取消之前的队列
            pingConnector.clearAll();
            //取消之前的定时
            mHandler.removeCallbacksAndMessages(null);
        }
        // Pings are spaced 2500 ms apart, so the third device (i = 2) is pinged 5000 ms after the
        // call, and each ping re-checks mConnector when it runs.
        for (int i = 0; i < channelDevices.size(); i++) {
            final DeviceBean bean = channelDevices.get(i);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pingBeaconDevice(bean);
                }
            }, i * 2500);
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        return false;
    }

    @Override
    public void onPongReceived(String mac, String devId) {
        if (!isBeaconLocalOnline(devId)) {
            mDeviceLocalOnlineStatus.put(devId, true);
            notifyDevChanged(devId);
        }
        pingConnector.removeTask(mac);
    }

    /**
     * Holds the eagerly created instance, which the JVM creates once when this class is first
     * initialised.
     */
    public static class SingletonHolder {
        public static final BeaconManager INSTANCE = new BeaconManager();

        public static BeaconManager getInstance2() {
            return INSTANCE;
        }
    }
}
