/*
 * Turns one 10-byte BLE DP frame into a checked dp value, then updates the cached device state,
 * posts a dps update on the SDK event bus and reports the value to the server. bindDevice must run
 * first: updateDpStatus needs virtualDevId, and logDpsUpload tags its lines with devId. Each frame
 * is split into id, type and length, then decoded by decodeDpValue, or by decodeEnumValue against
 * the dp schema for enum type 4. DpSchemaValidator then checks the value. For Wi-Fi capable
 * products the upload is skipped while the device is reachable over LAN or cloud, unless
 * uploadMode is 0.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.sdk.ble.core.bean.EnumSchemaExBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.bean.CommunicationEnum;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.event.DeviceDpsUpdateEventModel;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// ============================================================
//  BeaconDpsCache — BLE device DP status processing
// ============================================================

/**
 * Decodes raw BLE DP frames, validates values,
 * uploads to server, and posts local events.
 */
public class BeaconDpsCache {

    public static final String LOG_TAG = "tyble_BeaconDpsCache";

    /**
     * Used only as the tag on BLE log lines.
     */
    public String devId;
    /**
     * Key for the device bean, response bean, event and server report lookups.
     */
    public String virtualDevId;
    /**
     * Overwritten on each updateDpStatus call, so it holds the bean as it was at the last frame.
     */
    public DeviceBean deviceBean;
    public DeviceCommandBusiness reporter;
    /**
     * Any nonzero value, including the default -1, keeps the online check.
     */
    public int uploadMode = -1;    // 0 = skip the online check before uploading

    public BeaconDpsCache(DeviceCommandBusiness reporter) {
        this.reporter = reporter;
    }

    // ---- setup ----

    public void bindDevice(String devId, String virtualDevId) {
        this.virtualDevId = virtualDevId;
        this.devId = devId;
        this.deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(virtualDevId);
    }

    // ---- decode ----

    /**
     * Decode raw DP bytes into a typed value.
     *
     * @param dpsType dp type code from frame
     * @param dataBytes  raw payload
     * @return decoded value (Boolean / Integer / String)
     */
    public Object decodeDpValue(int dpsType, byte[] dataBytes) {
        // Type 4 is not handled here. Like any unknown code it yields null, which the caller
        // treats as no dp value.
        Object value = null;
        switch (dpsType) {
            case 0: // hex string
                value = HexUtil.bytesToHexString(dataBytes);
                break;
            case 1: // Boolean
                // Any nonzero payload means true, so 0x00 gives false and 0x02 gives true.
                int boolInt = (int) ByteUtil2.readUnsignedInt(dataBytes, 0, dataBytes.length);
                value = (boolInt != 0);
                break;
            case 2: // Integer
                // The unsigned value is narrowed to int. Types 2 and 5 decode the same way.
                value = (int) ByteUtil2.readUnsignedInt(dataBytes, 0, dataBytes.length);
                break;
            case 5: // Integer
                value = (int) ByteUtil2.readUnsignedInt(dataBytes, 0, dataBytes.length);
                break;
            case 3: // String
                value = AsciiCodec.bytesToString(dataBytes);
                break;
            default:
                break;
        }
        return value;
    }

    public Object decodeEnumValue(int dpsType, byte[] dataBytes, SchemaBean schemaBean) {
        Object dpValue = null;
        // Anything other than a type-4 frame with an "enum" schema gives null.
        if (dpsType != 4 || schemaBean == null || !schemaBean.getSchemaType().equals("enum")) {
            return dpValue;
        }
        EnumSchemaExBean enumPropertyParserBean = JSONObject.parseObject(schemaBean.getProperty(), EnumSchemaExBean.class);
        List<String> list = new ArrayList<>();
        list.addAll(enumPropertyParserBean.getRange());
        // The payload is an index into the schema range. With range [low, mid, high], payload 0x02
        // gives "high"; payload 0x05 is out of range and gives null.
        int enumIndex = (int) ByteUtil2.readUnsignedInt(dataBytes, 0, dataBytes.length);
        if (enumIndex >= 0 && enumIndex < list.size()) {
            dpValue = list.get(enumIndex);
        }
        return dpValue;
    }

    // ---- public API ----

    /**
     * Process dps data .
     *
     * @param sigMeshPackCode value passed along with the server report
     * @param dataBytes  10-byte DP data :
     *                  [dpId:1] [type:1] [len:1] [value:N]
     */
    public void updateDpStatus(long sigMeshPackCode, byte[] dataBytes) {
        // A time of 0 makes handleDpUpdate leave the per-dp timestamps untouched.
        updateDpStatus(0, sigMeshPackCode, dataBytes);
    }

    public void updateDpStatus(int time, long sigMeshPackCode, byte[] dataBytes) {
        // The frame has a fixed layout: dp id, type and length bytes, followed by seven value
        // bytes.
        if (dataBytes == null || dataBytes.length != 10) {
            L.e(LOG_TAG, "updateDpStatus: params is invalid");
            return;
        }
        if (TextUtils.isEmpty(virtualDevId)) {
            L.e(LOG_TAG, "updateDpStatus: getVirtualDevId is null");
            return;
        }

        // Looked up fresh rather than taken from the bound bean, so the schema and online flags
        // reflect the latest device state.
        DeviceBean deviceBeanTemp = ModuleBusiness.INSTANCE.getDeviceBean(virtualDevId);
        this.deviceBean = deviceBeanTemp;
        if (deviceBeanTemp == null) {
            L.e(LOG_TAG, "updateDpStatus: deviceBean get is null");
            return;
        }

        Map<String, SchemaBean> schemaMap = deviceBeanTemp.getSchemaMap();
        Map<String, Object> dps = new HashMap();
        Map<String, Object> uploadMap = new HashMap();
        // The id byte is signed, so when it is turned into a string below, ids above 127 give
        // negative keys, for example "-127" for 0x81.
        byte dpId = dataBytes[0];
        byte dpsType = dataBytes[1];
        byte totalLength = dataBytes[2];
        // A length over 7 would read past the 10-byte frame. A negative signed byte is rejected
        // as well.
        if (totalLength < 0 || totalLength > 7) {
            L.e(LOG_TAG, "updateDpStatus: dp length is illegal");
            return;
        }
        byte[] dataBytes2 = new byte[totalLength];
        // With length 3 the value is bytes 3 to 5; the rest of the frame is ignored.
        System.arraycopy(dataBytes, 3, dataBytes2, 0, totalLength);
        Object value;
        SchemaBean schemaBean = schemaMap.get(String.valueOf((int) dpId));
        // A dp that the schema does not know is dropped before decoding.
        if (schemaBean == null) {
            L.e(LOG_TAG, "updateDpStatus: checkResult is false, dpId not contain: schemaBean is null");
            return;
        }
        if (dpsType == 4) {
            value = decodeEnumValue(dpsType, dataBytes2, schemaBean);
        } else {
            value = decodeDpValue(dpsType, dataBytes2);
        }
        boolean isLegitimate = DpSchemaValidator.isValidValue(schemaBean, String.valueOf((int) dpId), value);
        if (!isLegitimate) {
            logDpsUpload("updateDpStatus: checkResult is false, dpValue is illegal dpId = [" + ((int) dpId) + "],dpValue = [" + value + "]");
            return;
        }
        // A null value leaves dps empty, so the frame ends at the "{}" check below with no update
        // or upload.
        if (value != null) {
            dps.put(String.valueOf((int) dpId), value);
            uploadMap.put(String.valueOf((int) dpId), value);
        }
        // The local dps keep the hex string, but the server gets the Base64 of the same bytes:
        // bytes 0x01 0xAB are uploaded as "Aas=".
        if (dpsType == 0) {
            uploadMap.put(String.valueOf((int) dpId), AsciiCodec.bytesToString(Base64.encodeBase64(dataBytes2)));
        }
        JSONObject result = new JSONObject(dps);
        String dpsString = result.toString();
        L.d(LOG_TAG, "jsonString:" + dpsString);
        logDpsUpload("[dps]dpsTime = " + time + ",jsonString:" + dpsString);
        // If the device is reachable over LAN, or over the cloud while the phone has network, the
        // BLE value is dropped entirely: no cache update, no event and no upload.
        if (this.uploadMode != 0 && deviceBean.getProductBean().hasWifi()) {
            boolean networkAvailable = NetworkUtil.networkAvailable(TuyaSmartNetWork.getAppContext());
            boolean lanOnline = deviceBean.getCommunicationOnline(CommunicationEnum.LAN);
            boolean cloudOnline = deviceBean.isCloudOnline();
            if (lanOnline || (cloudOnline && networkAvailable)) {
                L.i(LOG_TAG, " no upload ble dps:  isCloudOnline = " + deviceBean.isCloudOnline() + "， localOnline = " + deviceBean.getIsLocalOnline());
                return;
            }
        }
        if (!TextUtils.isEmpty(dpsString) && !TextUtils.equals(dpsString, "{}")) {
            // The cache is updated before the event is posted, so listeners that read the device
            // bean see the new values.
            handleDpUpdate(this.virtualDevId, dpsString, time);
            postDpsUpdateEvent(this.virtualDevId, dpsString);
            JSONObject report = new JSONObject(uploadMap);
            // The server report uses uploadMap, which differs from dps only for type 0.
            reportDpToServer(sigMeshPackCode, time, report.toJSONString());
            return;
        }
        L.e(LOG_TAG, "updateDpStatus: dps is null ****************************");
    }

    /**
     * Local dps report to dps update.
     *
     * @param devId device Id
     * @param jsonString   DPS JSON
     */
    public void onDpsReceived(String devId, String jsonString) {
        // Only posts the event; the cached dps and the server are left unchanged.
        if (!TextUtils.isEmpty(jsonString) && !TextUtils.equals(jsonString, "{}")) {
            postDpsUpdateEvent(devId, jsonString);
        }
    }

    private void handleDpUpdate(String devId, String dps, int time) {
        L.d(LOG_TAG, "uploadToServer onDpUpdate " + dps + " mDevId  = " + devId + "，dpsTime= " + time);
        MeshLogReporter.reportDps(devId, dps, false);
        LinkedHashMap<String, Object> net = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {}, new Feature[0]);
        if (this.deviceBean != null) {
            Map<String, Object> oldDps = this.deviceBean.getDps();
            // One changed or new key is enough: the whole incoming map is merged into the old dps
            // and the scan stops. If every value is equal, nothing is written.
            for (Map.Entry<String, Object> entry : net.entrySet()) {
                String nkey = entry.getKey();
                L.d(LOG_TAG, "oldDps:" + oldDps.get(nkey));
                if (oldDps.get(nkey) == null || (oldDps.get(nkey) != null && !entry.getValue().equals(oldDps.get(nkey)))) {
                    oldDps.putAll(net);
                    break;
                }
            }
            // Timestamps are written only for frames that carry a time, and only when a response
            // bean exists for the device.
            if (time != 0) {
                DeviceRespBean devResp = ModuleBusiness.INSTANCE.getDeviceRespBean(devId);
                if (devResp == null) {
                    return;
                }
                Map<String, Long> dpsTime = devResp.getDpsTime();
                if (dpsTime == null) {
                    dpsTime = new HashMap<>();
                    devResp.setDpsTime(dpsTime);
                }
                for (Map.Entry<String, Object> entry2 : net.entrySet()) {
                    // The time is in seconds and is stored in milliseconds, so 12 becomes 12000.
                    // Every incoming key gets the same timestamp, even if its value did not
                    // change.
                    dpsTime.put(entry2.getKey(), Long.valueOf(time * 1000L));
                }
            }
        }
    }

    /**
     * Posts a DeviceDpsUpdateEventModel on the SDK event bus. This is the only step shared by
     * updateDpStatus and onDpsReceived.
     */
    private void postDpsUpdateEvent(String devId, String dps) {
        DeviceDpsUpdateEventModel deviceDpsUpdateEventModel = new DeviceDpsUpdateEventModel();
        deviceDpsUpdateEventModel.setFrom(6);
        deviceDpsUpdateEventModel.setDevId(devId);
        deviceDpsUpdateEventModel.setDps(dps);
        TuyaSdk.getEventBus().post(deviceDpsUpdateEventModel);
    }

    private void reportDpToServer(long statusCode, int time, String dpsString) {
        // The pack code is passed on as the status code. Success and failure are only logged, with
        // no retry.
        this.reporter.reportDp(this.virtualDevId, dpsString, time, statusCode, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean result, String apiName) {
                L.d(LOG_TAG, "bleDeviceDpReport  onFailure:" + businessResponse.getErrorCode() + "  " + businessResponse.getErrorMsg());
                BeaconDpsCache.this.logDpsUpload("[dps]upload to server:error = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String apiName) {
                L.d(LOG_TAG, "bleDeviceDpReport  onSuccess " + result);
                BeaconDpsCache.this.logDpsUpload("[dps]upload to server:" + result);
            }
        });
    }

    private void logDpsUpload(String message) {
        // Uses devId, not virtualDevId, so the log id is whatever bindDevice set.
        BleLogger.INSTANCE.logBle(devId, message);
    }
}
