/*
 * Drives activation of a beacon-type device through a network request and, when needed, a key
 * hand-off over the beacon connector. setConfig must run first, since every step reads the
 * BeaconInfo it builds. startActivate2 requests activation, queryDevice fetches the device and
 * reads its beaconData meta, and the flow then either reports success or sends the beacon key and
 * waits for the device's reply. The atomic status is the shared gate: isPaired is true only while
 * ACTIVATING, so asynchronous callbacks that check it are dropped once the flow has succeeded,
 * failed or been cancelled. Results go to the registered ConfigListeners and to BeaconStatTracker;
 * most BleDevice methods are empty or return fixed values.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.DataChannelListener;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BeaconConfigController implements BleDevice {
    public static final String TAG = "tyble_TYBeaconConfigController";

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONFIG_ACTIVATING = 1;
    public static final int STATUS_CONFIG_SUCCESS = 2;
    public static final int STATUS_CONFIG_ERROR = 3;
    /**
     * Listeners told of success or error; addConnectListener keeps nulls and duplicates out.
     */
    public final List<ConfigListener> configListeners = new CopyOnWriteArrayList<>();

    public BeaconConnector connector;
    public DeviceCommandBusiness activator;
    /**
     * Holds one of the STATUS_ constants: it starts IDLE and is set to ACTIVATING, SUCCESS or
     * ERROR by the flow below.
     */
    public AtomicInteger status = new AtomicInteger(STATUS_IDLE);
    /**
     * Activation result, kept for the local key and beacon key used when the key is sent.
     */
    public BLEActiveBean activeBean;
    /**
     * Filled by queryDevice; until then errors are reported without a product id.
     */
    public DeviceBean deviceBean;
    /**
     * Built by setConfig; the other methods read it without a null check.
     */
    public BeaconInfo config;

    public void setConfig(long sn, BLEScanDevBean bleScanBean, Map<String, Object> extraParams) {
        final BeaconInfo.Builder configBuilder = new BeaconInfo.Builder();
        // Field mapping as written: the scan bean's mac becomes the key, productId the uuid,
        // devUuId the mac, the encoded scan record the device name, and the protocol version, as a
        // string, the info.
        configBuilder
                .setKey(bleScanBean.mac)
                .setSerialNumber(sn)
                .setBound(false)
                .setUuid(bleScanBean.productId)
                .setMac(bleScanBean.devUuId)
                .setDeviceName(ByteUtil.encodeScanRecord(bleScanBean.scanRecord))
                .setInfo(String.valueOf(bleScanBean.protocolVersion));
        config = configBuilder.build();
    }

    public BeaconConfigController() {
        activator = new DeviceCommandBusiness();
        connector = BeaconManager.getInstance().getTuyaBeaconConnector();
    }

    /**
     * Callers in this class pass the config field, so the parameter and this.config are the same
     * object. The method does nothing when the key is empty or an activation is already running.
     */
    private void startActivate2(BeaconInfo config) {
        L.i(TAG, "startActivate() called mac = " + this.config.getKey());
        if (TextUtils.isEmpty(this.config.getKey())) {
            L.e(TAG, "activate Device: mac is null.");
            return;
        }
        if (status.get() == STATUS_CONFIG_ACTIVATING) {
            L.i(TAG, "activate Device: already for STATUS_CONFIG_ACTIVATING");
            return;
        }
        // Results of any earlier attempt are dropped before the new one starts.
        activeBean = null;
        deviceBean = null;
        BeaconStatTracker.getInstance().startConfig(this.config.getKey());
        // Set before the request so the callbacks' isPaired checks pass; a second call now returns
        // early.
        status.set(STATUS_CONFIG_ACTIVATING);

        activator.activateBeacon(config.getSerialNumber(),
                config.getKey(),
                config.getDeviceName(),
                config.getInfo(),
                new Business.ResultListener<BLEActiveBean>() {
                    @Override
                    public void onSuccess(BusinessResponse businessResponse, BLEActiveBean activeBean,
                                          String errorMessage) {
                        handleActivateSuccess(businessResponse, activeBean, errorMessage);
                    }

                    @Override
                    public void onFailure(BusinessResponse businessResponse, BLEActiveBean activeBean,
                                          String errorMessage) {
                        handleActivateError(businessResponse, activeBean, errorMessage);
                    }

                    private void handleActivateSuccess(BusinessResponse businessResponse, BLEActiveBean res,
                                                       String errorMessage) {
                        L.i("BeaconDeviceActivator", "activate success");
                        // A reply that arrives after a cancel or failure finds status no longer
                        // ACTIVATING and is ignored.
                        if (isPaired()) {
                            // A non-empty error code inside a successful response still fails the
                            // flow: GUEST_NOT_SUPPORT_STRONG_BIND maps to 124, and any other code
                            // maps to 114.
                            if (!TextUtils.isEmpty(res.getErrorCode())) {
                                if (TextUtils.equals("GUEST_NOT_SUPPORT_STRONG_BIND", res.getErrorCode())) {
                                    reportActivateError(
                                            124,
                                            ErrorCode.getErrorDescription(
                                                    124));
                                }
                                else {
                                    reportActivateError(
                                            114,
                                            ErrorCode.getErrorDescription(
                                                    114));
                                }
                            }
                            else {
                                // Kept for sendBeaconKey, which needs its local key and beacon
                                // key.
                                activeBean = res;
                                queryDevice(res.getDevId());
                            }
                        }
                    }

                    private void handleActivateError(BusinessResponse businessResponse, BLEActiveBean activeBean,
                                                      String errorMessage) {
                        L.e(TAG, "error code = " + businessResponse.getErrorCode()
                                + "msg = " + businessResponse.getErrorMsg());
                        // Unlike the success path, this makes no isPaired check; the server's
                        // error code is passed as the message text under the fixed code 105.
                        reportActivateError(105, businessResponse.getErrorCode());
                    }
                });
    }

    private void reportActivateError(int errorCode, String errorMsg) {
        String productId = deviceBean == null ? null : deviceBean.getProductId();
        BeaconStatTracker.getInstance().configStatFailure(config.getKey(), productId, errorCode);
        notifyConfigError(errorCode, errorMsg);
    }

    private void notifyConfigError(int errorCode, String errorMsg) {
        L.e(TAG, "notifyConfigError " + " code = " + errorCode
                + ", msg = " + errorMsg + ", listener size = " + configListeners.size());
        // Status is set before the listeners run, so callbacks that arrive later see isPaired as
        // false.
        status.set(STATUS_CONFIG_ERROR);
        synchronized (configListeners) {
            List<ConfigListener> copy = new ArrayList<>(configListeners);
            for (ConfigListener listener : copy) {
                // Listeners receive config.getMac(), which setConfig filled from the scan bean's
                // devUuId.
                listener.onError("", config.getMac(), "", false,
                        errorCode,
                        errorMsg,
                        null);
            }
            copy.clear();
        }
    }

    private void queryDevice(String devId) {
        ModuleBusiness.INSTANCE.queryDev(devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean device) {
                if (!isPaired()) {
                    return;
                }
                deviceBean = device;
                // beaconData holds a JSON object of strings. When it is absent, no listener is
                // called and status stays ACTIVATING.
                String beaconDataStr = (String) device.getMeta().get("beaconData");
                if (null == beaconDataStr) {
                    return;
                }

                Map<String, String> dataMap = (Map<String, String>) JSON.parse(beaconDataStr);
                if (dataMap == null) {
                    return;
                }
                String flagStr = dataMap.get("flag");
                // flag is a hex string whose high bit marks the device as bound. Example: "80"
                // parses to 128, the cast gives byte -128, and 0x80 & flag is non-zero, so bind is
                // true; "7f" gives 127 and bind is false. A missing flag makes parseInt throw.
                byte flag = (byte) Integer.parseInt(flagStr, 16);
                boolean bind = (flag & 0x80) != 0;
                if (!bind) {
                    String pv = dataMap.get("pv");
                    // Only protocol "00" receives the key; an unbound device with any other pv
                    // leaves status ACTIVATING and calls no listener.
                    if ("00".equals(pv)) {  // 分发beacon key
                        // The counter for this key restarts at 2 before the key is sent.
                        NumberCounter.getInstance().reset(config.getKey());
                        sendBeaconKey(devId, config.getKey(), activeBean.getLocalKey());
                    }
                } else {  // 绑定成功
                    notifyConfigSuccess(deviceBean);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (!isPaired()) {
                    return;
                }
                // A query failure reports 116 with the server's message rather than its code.
                reportActivateError(116, errorMessage);
            }
        });
    }

    /**
     * Sends command 0x02 carrying activeBean's beacon key as hex params, secured with localKey,
     * with one retry on timeout.
     */
    private void sendBeaconKey(String devId, String key, String localKey) {
        L.d(TAG, "sendBeaconKey");
        BeaconRequest beaconRequest = new BeaconRequest.Builder()
                .withCmd((byte) 0x02)
                .withParamsHex(activeBean.getBeaconKey())
                .withSecretKey(localKey)
                .withMac(key)
                .withDevId(devId)
                .withTimeoutRetryCount(1)
                .withTransport(new BeaconConnector.BeaconCallback() {
                    @Override
                    public boolean onMessage(int subCmd, BytePayload payload) {
                        // Success needs sub-command 0x04 with a first payload byte of 0x01 or
                        // 0x03, after which the connector is stopped; any other reply returns
                        // false.
                        if (subCmd == 0x04) {
                            if (payload.firstByte() == 0x01 || payload.firstByte() == 0x03) {
                                notifyConfigSuccess(deviceBean);
                                connector.stop();
                                return true;
                            }

                        }
                        return false;
                    }

                    @Override
                    public void onError(String code, String error) {
                        // deviceBean is set by queryDevice before the key is sent, so here it
                        // holds the device that is reset before 205501 is reported.
                        activator.resetDevice(deviceBean.getDevId(), null);
                        reportActivateError(205501, "ISSUE_BEACON_KEY_ERROR_MSG");
                    }
                }).build();
        connector.sendBeacon(beaconRequest);
    }

    private void notifyConfigSuccess(DeviceBean devResp) {
        // Set first, so callbacks that arrive later are ignored.
        status.set(STATUS_CONFIG_SUCCESS);
        BeaconStatTracker.getInstance().configStatSuccess(config.getKey(), devResp.getProductId());
        L.e(TAG, "notifyConfigSuccess "
                + " deviceBean = " + devResp);
        synchronized (configListeners) {
            List<ConfigListener> copy = new ArrayList<>(configListeners);
            for (ConfigListener listener : copy) {
                // The device bean's uuid is overwritten with the config key before each listener
                // receives it.
                devResp.setUuid(config.getKey());
                listener.onConfigSuccess(config.getMac(), devResp);
            }
            copy.clear();
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isPaired() {
        // True only while status is ACTIVATING; asynchronous callbacks use it as their gate.
        return status.get() == STATUS_CONFIG_ACTIVATING;
    }

    @Override
    public void pairDevice(String homeId, String token,
                           IResultCallback callback) {
    }

    @Override
    public void stopActivator() {
        // Same effect as close: it cancels only when an activation is in progress.
        cancelActivate(config);
    }

    @Override
    public void disconnect2() {
        startActivate2(config);
    }

    @Override
    public void release() {
        startActivate2(config);
    }

    @Override
    public void clearCache() {
    }

    private void cancelActivate(BeaconInfo config) {
        if (isPaired()) {
            // ERROR is set before reporting so in-flight callbacks stop; reportActivateError sets
            // it again.
            status.set(STATUS_CONFIG_ERROR);
            reportActivateError(
                    113,
                    ErrorCode.getErrorDescription(113));
            // The connector is then cleared, and the device is reset once a device bean exists.
            connector.clearAll();
            if (deviceBean != null) {
                activator.resetDevice(deviceBean.getDevId(), null);
            }
        }
    }

    @Override
    public void close() {
        cancelActivate(config);
    }

    @Override
    public void connect2(IResultCallback callback) {
    }

    @Override
    public void open() { }

    @Override
    public void resetDevice() {
    }

    @Override
    public BLEDpResponseBean getDpResponse() {
        return null;
    }

    @Override
    public void sendDpCommand(int cmdType,
                              Map<String, Object> optionMap,
                              ObjectCallback objectCallback) {

    }

    @Override
    public void requestDp(int devId,
                          Map<String, Object> protocolMap,
                          VoidCallback callback) {
    }

    @Override
    public void queryInfo(IResultCallback callback) {
    }

    @Override
    public int requestRssi(BleRssiListener listener) {
        return 0;
    }

    @Override
    public String getDeviceId() {
        return null;
    }

    @Override
    public void sendData(String subCmd, int subDevicdId,
                          DataChannelListener channelListener) {

    }

    @Override
    public void writeBytes(byte[] bytes, IResultCallback callback) {

    }

    @Override
    public void addController(ControllerBean controllerBean) {

    }

    @Override
    public void updateController(ControllerBean controllerBean) {

    }

    @Override
    public void addConnectListener(ConfigListener connectListener) {
        // Null and already-present listeners are ignored.
        if (connectListener != null && !configListeners.contains(connectListener)) {
            configListeners.add(connectListener);
        }
    }

    @Override
    public void removeConnectListener(ConfigListener connectListener) {
        if (connectListener != null && !configListeners.contains(connectListener)) {
            configListeners.add(connectListener);
        }
    }

    @Override
    public void setDataChannelListener(DataChannelListener channelListener) {

    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public int getRetryCount() {
        return -1;
    }

    @Override
    public void startPairing() {
    }

    @Override
    public void stopScan() {

    }

    @Override
    public void startActivator(boolean isSwitch,
                               boolean fastConfig,
                               String homeId,
                               int timeout,
                               String token,
                               String name,String countryCode, String pskKey,
                               String pskHash,
                               boolean isForceHybridWifi,
                               boolean isTinySetup,
                               Map<String, Object> data) {

    }

    @Override
    public void upgradeDevice(String devId,
                              int type,
                              String version,
                              OnBleUpgradeListener listener) {

    }

    @Override
    public String getUuid() {
        return null;
    }

    @Override
    public void addDataTransferListener(OnBleDataTransferListener listener) {

    }

    @Override
    public void removeDataTransferListener(OnBleDataTransferListener listener) {

    }

    @Override
    public String getUuid2() {
        return null;
    }

    @Override
    public void sendDpList(List<String> dpList,
                           IResultCallback callback) {

    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void removeStatusListener(ValueCallback statusListener) {

    }

    @Override
    public void addStatusListener(ValueCallback statusListener) {

    }

    @Override
    public void removeDataListener(ActivatorCallback dataListener) {

    }

    @Override
    public void addDataListener(ActivatorCallback dataListener) {

    }
}
