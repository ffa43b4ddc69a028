/*
 * Checks whether a Bluetooth sub-device is reachable through the cloud by way of its parent, and
 * sends data-point commands for a device through a device model from ModuleBusiness. Models are
 * cached per device id in a map held by the single enum instance, so the first send for a device
 * does the lookup and later sends reuse it. Sending parses the dps JSON string into an
 * insertion-ordered map, serializes it again and passes it with the caller's callback to the
 * model.
 */
package com.tuya.sdk.ble.core.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.api.IDevModel;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public enum WiFiOperateController {
    INSTANCE;

    /**
     * Models cached by device id. sendDpsByGateway fills this lazily and stores only non-null
     * models; nothing here removes entries.
     */
    private Map<String, IDevModel> gwDevModels = new HashMap<>();

    /**
     * Returns true only when the device has a non-empty parent id, the parent bean is found, and
     * both parent and device report cloud online. A missing device or parent bean gives false.
     */
    public boolean isBleDeviceCloudOnline(String devId) {
        boolean isCloud = false;
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null && !TextUtils.isEmpty(deviceBean.getParentId())) {
            DeviceBean parentBean = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getParentId());
            if (parentBean != null) {
                isCloud = parentBean.isCloudOnline() && deviceBean.isCloudOnline();
                L.i("tyble_WiFiOperateController", "isBleDeviceCloudOnline: parentBean name = " + parentBean.getName() + ", status = " + parentBean.isCloudOnline()
                        + ", deviceBean name = " + deviceBean.getName() + ", status = " + deviceBean.isCloudOnline());
            }
        }
        return isCloud;
    }

    public void sendDpsByGateway(DeviceBean deviceBean, String dps, IResultCallback callback){
        // LinkedHashMap keeps the key order of the input JSON when it is serialized again below. A
        // null parse result or an empty object goes to the "dps is null" error.
        LinkedHashMap<String, Object> sendMap = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() { }, new Feature[0]);
        if(sendMap != null && sendMap.size() > 0) {
            IDevModel devModel = gwDevModels.get(deviceBean.getDevId());
            if(devModel == null) {
                devModel = ModuleBusiness.INSTANCE.getDevModel(deviceBean.getDevId());
                if(devModel != null) {
                    gwDevModels.put(deviceBean.getDevId(), devModel);
                }
            }
            // When no model is found nothing is sent and the callback reports an error.
            if(devModel != null) {
                JSONObject jsonObject = new JSONObject(sendMap);
                devModel.send(jsonObject.toJSONString(), callback);
            } else if(callback != null) {
                callback.onError("error", "devModel is null");
            }
        } else {
            if(callback != null) {
                callback.onError("error", "dps is null");
            }
        }
    }

}
