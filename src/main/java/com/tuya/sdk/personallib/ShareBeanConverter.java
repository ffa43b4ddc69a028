/*
 * Converts the personal module's share beans into the home SDK's public share beans. Most
 * converters first round-trip the source through fastjson, serializing it to a JSON string and
 * parsing that into the target type, which copies every field whose name matches. They then set by
 * hand the fields whose names differ between the two types. The list helpers feed each element to
 * the matching single-bean converter. Every method is static and shares no state.
 */
package com.tuya.sdk.personallib;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.personal.bean.DevShareBean;
import com.tuya.sdk.personal.bean.DevShareUserBean;
import com.tuya.sdk.personal.bean.UserReceivedShareBean;
import com.tuya.sdk.personal.bean.UserReceivedShareInfoBean;
import com.tuya.sdk.personal.bean.UserShareInfoBean;
import com.tuya.smart.home.sdk.bean.DeviceShareBean;
import com.tuya.smart.home.sdk.bean.PersonBean;
import com.tuya.smart.home.sdk.bean.ShareReceivedUserDetailBean;
import com.tuya.smart.home.sdk.bean.ShareSentUserDetailBean;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.home.sdk.bean.SharerInfoBean;

import java.util.ArrayList;
import java.util.List;

public class ShareBeanConverter {
    /**
     * The JSON round trip copies the matching scalar fields, but the devices list holds a
     * different element type, so it is rebuilt through toDeviceShareList.
     */
    public static ShareSentUserDetailBean toSentUserDetail(UserShareInfoBean shareInfo) {
        ShareSentUserDetailBean convertSent = JSON.parseObject(JSON.toJSONString(shareInfo), ShareSentUserDetailBean.class);
        convertSent.setDevices(toDeviceShareList(shareInfo.getDevices()));
        return convertSent;
    }

    /**
     * Works like toSentUserDetail, but for the details of a share the user received.
     */
    public static ShareReceivedUserDetailBean toReceivedUserDetail(UserReceivedShareInfoBean shareInfo) {
        ShareReceivedUserDetailBean result = JSON.parseObject(JSON.toJSONString(shareInfo), ShareReceivedUserDetailBean.class);
        result.setDevices(toDeviceShareList(shareInfo.getDevices()));
        return result;
    }

    /**
     * Builds a new list, one DeviceShareBean per source item and in the same order; an empty input
     * gives an empty list, and a null input throws NullPointerException when the loop starts.
     */
    public static List<DeviceShareBean> toDeviceShareList(List<DevShareBean> devShareList) {
        List<DeviceShareBean> result = new ArrayList<>();
        for (DevShareBean bean : devShareList) {
            DeviceShareBean device = new DeviceShareBean();
            // The source's id and name become devId and deviceName, since the target names them
            // differently.
            device.setDevId(bean.getId());
            device.setDeviceName(bean.getName());
            device.setHomeName(bean.getHomeName());
            device.setIconUrl(bean.getIconUrl());
            device.setRoom(bean.getRoom());
            device.setShare(bean.isShare());
            device.setTempShare(bean.isTempShare());
            result.add(device);
        }
        return result;
    }

    /**
     * Maps a home member to a shared-user bean, filling the renamed fields after the JSON copy.
     */
    public static SharedUserInfoBean toSharedUserInfo(PersonBean personBean) {
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(JSON.toJSONString(personBean), SharedUserInfoBean.class);
        // remarkName is set again below from getMemberName(), so that later call decides its final
        // value.
        sharedUserInfoBean.setRemarkName(personBean.getName());
        sharedUserInfoBean.setMemeberId(personBean.getId());
        sharedUserInfoBean.setUserName(personBean.getUsername());
        // getGid() is narrowed with intValue(), so a null gid throws NullPointerException here.
        sharedUserInfoBean.setHomeId(personBean.getGid().intValue());
        sharedUserInfoBean.setRemarkName(personBean.getMemberName());
        sharedUserInfoBean.setIconUrl(personBean.getHeadPic());
        return sharedUserInfoBean;
    }

    /**
     * A sharer carries no member id, so only the icon and the remark name are remapped.
     */
    public static SharedUserInfoBean toSharedUserInfo(SharerInfoBean sharerInfoBean) {
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(JSON.toJSONString(sharerInfoBean), SharedUserInfoBean.class);
        sharedUserInfoBean.setIconUrl(sharerInfoBean.getHeadPic());
        sharedUserInfoBean.setRemarkName(sharerInfoBean.getName());
        return sharedUserInfoBean;
    }

    /**
     * Returns one converted bean per person, in input order, through the PersonBean overload.
     */
    public static List<SharedUserInfoBean> toSharedUserInfoListFromPersons(List<PersonBean> personBeanList) {
        List<SharedUserInfoBean> result = new ArrayList<>();
        for (PersonBean bean : personBeanList) {
            result.add(toSharedUserInfo(bean));
        }
        return result;
    }

    /**
     * The source id becomes memberId and receivedName becomes remarkName, overriding anything the
     * JSON copy set for them.
     */
    public static SharedUserInfoBean toSharedUserInfo(UserReceivedShareBean userReceivedShareBean) {
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(JSON.toJSONString(userReceivedShareBean), SharedUserInfoBean.class);
        sharedUserInfoBean.setMemeberId(userReceivedShareBean.getId());
        sharedUserInfoBean.setRemarkName(userReceivedShareBean.getReceivedName());
        return sharedUserInfoBean;
    }

    /**
     * Same pattern as the person list, through the UserReceivedShareBean overload.
     */
    public static List<SharedUserInfoBean> toSharedUserInfoListFromReceived(List<UserReceivedShareBean> receivedShareList) {
        List<SharedUserInfoBean> result = new ArrayList<>();
        for (UserReceivedShareBean bean : receivedShareList) {
            result.add(toSharedUserInfo(bean));
        }
        return result;
    }

    public static SharedUserInfoBean toSharedUserInfo(DevShareUserBean userBean) {
        SharedUserInfoBean sharedUserInfoBean = JSON.parseObject(JSON.toJSONString(userBean), SharedUserInfoBean.class);
        sharedUserInfoBean.setMemeberId(userBean.getId());
        sharedUserInfoBean.setIconUrl(userBean.getHeadPic());
        sharedUserInfoBean.setRemarkName(userBean.getName());
        sharedUserInfoBean.setUserName(userBean.getUsername());
        // Unlike the PersonBean overload, gid is passed straight to setHomeId without intValue().
        sharedUserInfoBean.setHomeId(userBean.getGid());
        return sharedUserInfoBean;
    }

    /**
     * Same pattern again, through the DevShareUserBean overload.
     */
    public static List<SharedUserInfoBean> toSharedUserInfoList(List<DevShareUserBean> devShareUserBean) {
        List<SharedUserInfoBean> result = new ArrayList<>();
        for (DevShareUserBean bean : devShareUserBean) {
            result.add(toSharedUserInfo(bean));
        }
        return result;
    }
}
