/*
 * Builds cloud API requests for a device's detail and settings panel and hands each one to the
 * inherited async helpers, which deliver the parsed result to the caller's listener. Each method
 * creates a new ApiParams with an API name and version, marks it as needing the session, adds post
 * fields, and then calls either asyncRequest for a single object or asyncArrayList for a list. No
 * method keeps state between calls, so they can run in any order. Cancellation and teardown come
 * from the inherited cancelAll and onDestroy, which OfflineStatusRepositoryImpl calls on its
 * shared instance.
 */
package com.tuya.smart.panel.base.business;

import android.text.TextUtils;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.panel.base.bean.DevInfoBean;
import com.tuya.smart.panel.base.bean.IsSupportOffLineBean;
import com.tuya.smart.panel.base.bean.OffLineStatusBean;
import com.tuya.smart.panel.base.bean.OffLineWarnText;
import com.tuya.smart.panel.base.bean.RssiExtremityBean;
import com.tuya.smart.panel.base.bean.ThirdControlInnerBean;

import java.util.ArrayList;

public class PanelMoreBusiness extends Business {
    public static final String TAG = "PanelMoreBusiness";

    /**
     * 查询设备详情
     */
    public void queryDevInfo(String devId, Business.ResultListener<DevInfoBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", devId);
        asyncRequest(apiParams, DevInfoBean.class, listener);
    }

    /**
     * 查询mesh型子设备详情
     */
    public void queryMeshSubDevInfo(String meshId, String devId, Business.ResultListener<DevInfoBean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.sub.get", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("meshId", meshId);
        apiParams.putPostData("devId", devId);
        asyncRequest(apiParams, DevInfoBean.class, listener);
    }

    /**
     * 查询第三方控制电器列表
     */
    public void queryThirdControlList(Business.ResultListener<ArrayList<ThirdControlInnerBean>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.app.third.party.info", "2.0");
        apiParams.setSessionRequire(true);
        // No device or user argument is posted; the request carries only the session, and the
        // response is parsed as a list of ThirdControlInnerBean.
        asyncArrayList(apiParams, ThirdControlInnerBean.class, listener);
    }

    /**
     * 获取离线告警的开启状态
     */
    public void getOffLineWarnStatus(String hdId, Business.ResultListener<ArrayList<OffLineStatusBean>> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.quick.function.list", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", hdId);
        // functionType 2 is also sent by uploadOffLineWarnStatus, so the read and the write
        // address the same function entry; change both together.
        apiParams.putPostData("functionType", 2);
        asyncArrayList(apiParams, OffLineStatusBean.class, listener);
    }

    /**
     * 获取离线告警文案
     */
    public void getOffLineWarnText(Business.ResultListener<OffLineWarnText> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.client.conf.get", "1.0");
        apiParams.setSessionRequire(true);
        asyncRequest(apiParams, OffLineWarnText.class, listener);
    }

    /**
     * 用于上传离线告警的开启状态
     */
    public void uploadOffLineWarnStatus(String hdid, boolean isWarn, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.quick.function.switch", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("devId", hdid);
        apiParams.putPostData("functionType", 2);
        // dpId is always posted as 0 and enable carries the caller's flag, so the only thing the
        // caller chooses is devId and on or off.
        apiParams.putPostData("dpId", 0);
        apiParams.putPostData("enable", isWarn);
        // The result is parsed as a Boolean, and OfflineStatusRepositoryImpl.setOfflineStatus
        // reads false as a rejected change.
        asyncRequest(apiParams, Boolean.class, listener);
    }

    /**
     * 上传设备名称和设备图片
     */
    public void uploadDevice(String devId, String devName, String fileName, ResultListener<String> resultListener) {
        ApiParams apiParams1 = new ApiParams("tuya.m.device.update", "1.1");
        apiParams1.setSessionRequire(true);
        apiParams1.putPostData("devId", devId);

        // A null or empty name or icon is left out of the request, so uploadDevice("d1", "",
        // "x.png", l) posts only devId and icon.
        if (!TextUtils.isEmpty(devName)) {
            apiParams1.putPostData("name", devName);
        }

        if (!TextUtils.isEmpty(fileName)) {
            apiParams1.putPostData("icon", fileName);
        }

        asyncRequest(apiParams1, String.class, resultListener);
    }

    /**
     * 上传群组图片
     *
     * @param groupId        群组ID
     * @param fileName       文件名
     * @param resultListener 返回
     */
    public void uploadGroupImg(long groupId, String fileName, ResultListener<String> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.group.icon.update", "1.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("groupId", groupId);
        // Unlike uploadDevice, the icon field is posted even when fileName is empty or null.
        apiParams.putPostData("icon", fileName);
        asyncRequest(apiParams, String.class, resultListener);
    }

    /**
     * 是否支持离线告警
     *
     * @param hdId           设备ID
     * @param resultListener 返回
     */
    public void getIsSupportOffLine(String hdId, ResultListener<IsSupportOffLineBean> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.linkage.dynamic.configuration", "1.0");
        apiParams.setSessionRequire(true);
        // The device id is posted under entityId with entityType 1, not under devId as in the
        // other methods.
        apiParams.putPostData("entityId", hdId);
        apiParams.putPostData("entityType", 1);
        asyncRequest(apiParams, IsSupportOffLineBean.class, resultListener);
    }

    /**
     * 获取信号强弱
     */
    public void getRssiExtremity(int type, String devId, ResultListener<RssiExtremityBean> resultListener) {
        ApiParams apiParams = new ApiParams("tuya.m.device.rssi.info.query", "1.0");
        apiParams.setSessionRequire(true);
        // type is passed through unchecked, and the same devId may be queried with different type
        // values.
        apiParams.putPostData("type", type);
        apiParams.putPostData("devId", devId);
        asyncRequest(apiParams, RssiExtremityBean.class, resultListener);
    }

}
