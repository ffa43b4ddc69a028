/*
 * Sends device-management requests: relation add, device reset, single DP report, local group
 * check and beacon activation. Each method builds an ApiParams with fixed API names and versions
 * and passes it to the inherited async helpers, which deliver the parsed result to the listener.
 * There is no shared state, and none of the calls depends on another having run first.
 */
package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.BLEActiveBean;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.TyCommonUtil;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.Business.ResultListener;

import java.util.ArrayList;
import java.util.List;

public class DeviceCommandBusiness extends Business {
    /**
     * 添加设备关系
     *
     * @param bizId      业务id
     * @param bizType    业务类型
     * @param parentId   父id
     * @param parentType 父类型
     * @param listener   回调
     */
    public void addRelation(Object bizId, int bizType, Object parentId, int parentType, ResultListener<Boolean> listener) {
        // Session require is never set here; bizId and parentId are sent as given, whatever their
        // type.
        ApiParams apiParams = new ApiParams("tuya.m.device.relation.add", "1.0");
        apiParams.putPostData("bizId", bizId);
        apiParams.putPostData("bizType", bizType);
        apiParams.putPostData("parentId", parentId);
        apiParams.putPostData("parentType", parentType);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * 删除&&解绑
     *
     * @param devId
     * @param listener
     */
    public void resetDevice(String devId, ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.reset", "3.0");
        apiParams.putPostData("devId", devId);
        // Always sends resetFactory as false, so this request never asks for a factory reset.
        apiParams.putPostData("resetFactory", false);
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * 蓝牙设备单个上报dp
     *
     * @param devId    devId
     * @param dps      dps
     * @param dpsTime  dpstime
     * @param sn       序列号
     * @param listener 回调
     */
    public void reportDp(String devId, String dps, int dpsTime, long sn, ResultListener<Boolean> listener) {
        String api = "tuya.m.device.dp.report";
        ApiParams apiParams = new ApiParams(api, "3.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("dps", dps);
        // The sequence number is always sent, including 0.
        apiParams.putPostData("sn", sn);
        // A dpsTime of 0 is sent as an empty string, not left out.
        if (dpsTime != 0) {
            apiParams.putPostData("dpsTime", dpsTime);
        } else {
            apiParams.putPostData("dpsTime", "");
        }
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * 校验设备本地组
     *
     * @param devId
     * @param localIdList
     * @param listener
     */
    public void validateLocalGroup(String devId, List<String> localIdList, ResultListener<ArrayList<String>> listener) {
        String api = "tuya.m.device.local.group.validate";
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        // The list is sent as a JSON array string, for example ["a","b"].
        apiParams.putPostData("localIds", JSON.toJSONString(localIdList));
        apiParams.putPostData("type", 4);
        // asyncArrayList parses the response as a list of strings rather than a single object.
        asyncArrayList(apiParams, String.class, listener);
    }

    /**
     * 激活信标
     *
     * @param gidL             家庭id
     * @param mac              信标mac
     * @param encryptedAuthKey 加密key
     * @param secKey           未使用
     * @param listener         回调
     */
    public void activateBeacon(long gidL, String mac, String encryptedAuthKey, String secKey, ResultListener<BLEActiveBean> listener) {
        // secKey is never read; the key goes out under the field name "encryptedData".
        String api = "tuya.m.device.beacon.active";

        ApiParams apiParams = new ApiParams(api, "1.0");
        // The home id comes from the caller, not from the BLE manager singleton.
        apiParams.setGid(gidL);
        apiParams.putPostData("mac", mac);
        apiParams.putPostData("encryptedData", encryptedAuthKey);
        apiParams.putPostData("ability", 5);
        // pv and sv are fixed at "2.0" and "0" whatever the beacon reports; isShare is always
        // false.
        apiParams.putPostData("pv", "2.0");
        apiParams.putPostData("sv", "0");
        apiParams.putPostData("timeZone", TyCommonUtil.getTimeZone());
        apiParams.putPostData("bindUser", true);
        apiParams.putPostData("isShare", false);

        asyncRequest(apiParams, BLEActiveBean.class, listener);
    }
}
