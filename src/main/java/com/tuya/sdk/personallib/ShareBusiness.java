/*
 * Builds cloud requests for sharing devices and groups and sends them through the inherited
 * Business async methods. Helper builders (params, schedule, relation) put together the fields
 * that several calls share. Each method posts its arguments under fixed keys and hands the
 * listener a Boolean, a single bean or an ArrayList, depending on which async method it uses.
 * Every request passes through params, so all of them use version 1.0 and require a session.
 */
package com.tuya.sdk.personallib;

import com.tuya.sdk.personal.bean.AddShareInfoBean;
import com.tuya.sdk.personal.bean.DevShareUserBean;
import com.tuya.sdk.personal.bean.UserReceivedShareBean;
import com.tuya.sdk.personal.bean.UserReceivedShareInfoBean;
import com.tuya.sdk.personal.bean.UserShareInfoBean;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.home.sdk.bean.DeviceType;
import com.tuya.smart.home.sdk.bean.PersonBean;
import com.tuya.smart.home.sdk.bean.SharerInfoBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud calls of device and group sharing. The API names follow the methods (the code named none).
 */
public class ShareBusiness extends Business {

    /**
     * Public names, so other classes can reuse them; each is used by exactly one method below.
     */
    public static final String SHARE_ADD_API = "tuya.m.share.add";
    public static final String SHARE_INVITE_API = "tuya.m.share.users.invite";
    public static final String SHARE_USERS_ADD_API = "tuya.m.share.users.add";
    public static final String SHARE_REMOVE_API = "tuya.m.share.remove";
    public static final String SHARE_RECEIVED_REMOVE_API = "tuya.m.share.received.remove";
    public static final String SHARE_RECEIVED_DEV_REMOVE_API = "tuya.m.share.received.dev.remove";
    public static final String SHARE_SCHEDULE_ADD_API = "tuya.m.share.schedule.add";
    public static final String SHARE_SCHEDULE_UPDATE_API = "tuya.m.share.schedule.update";
    public static final String SHARE_CANCEL_API = "tuya.m.share.cancel";
    public static final String SHARE_INVITATION_SEND_API = "tuya.m.share.invitation.send";
    public static final String SHARE_INVITATION_ACCEPT_API = "tuya.m.share.invitation.accept";
    public static final String SHARE_INVITATION_REJECT_API = "tuya.m.share.invitation.reject";
    public static final String SHARE_DEV_USER_LIST_API = "tuya.m.share.dev.user.list";
    public static final String SHARE_USER_INFO_API = "tuya.m.share.user.info";
    public static final String SHARE_RECEIVED_INFO_API = "tuya.m.share.received.info";
    public static final String SHARE_USER_LIST_API = "tuya.m.share.user.list";
    public static final String SHARE_RECEIVED_USER_LIST_API = "tuya.m.share.received.user.list";
    public static final String SHARE_DEV_FROM_API = "tuya.m.share.dev.from";
    public static final String SHARE_NICKNAME_API = "tuya.m.share.nickname.rename";
    public static final String SHARE_RECEIVED_NICKNAME_API = "tuya.m.share.received.nickname.rename";
    public static final String SHARE_STATUS_API = "tuya.m.share.status.set";
    public static final String SHARE_DEVICE_LIST_API = "tuya.m.share.device.list";
    public static final String SHARE_GROUP_LIST_API = "tuya.m.share.group.list";
    public static final String SHARE_DEVICE_COUNT_API = "tuya.m.share.device.count";
    public static final String SHARE_MODE_API = "tuya.m.share.mode.set";

    /**
     * Sets the version and the session requirement for every request in this class.
     */
    private static ApiParams params(String api) {
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        return apiParams;
    }

    /**
     * The uid argument is posted under the key homeId. The three id lists and autoSharing go in
     * one request, and the listener receives an AddShareInfoBean.
     */
    public void addShare(long uid, String countryCode, String userAccount, List<String> devIds, List<String> groupIds,
                         List<String> meshIds, boolean autoSharing, ResultListener<AddShareInfoBean> listener) {
        ApiParams apiParams = params(SHARE_ADD_API);
        apiParams.putPostData("homeId", uid);
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("userAccount", userAccount);
        // The lists are posted as passed, without a null or empty check.
        apiParams.putPostData("devIds", devIds);
        apiParams.putPostData("groupIds", groupIds);
        apiParams.putPostData("meshIds", meshIds);
        apiParams.putPostData("autoSharing", autoSharing);
        asyncRequest(apiParams, AddShareInfoBean.class, listener);
    }

    /**
     * This call takes homeId as a String, while queryUserShareList takes it as a long.
     */
    public void inviteShareUsers(long relationId, String homeId, String shareName, List<String> users, ResultListener<AddShareInfoBean> listener) {
        ApiParams apiParams = params(SHARE_INVITE_API);
        apiParams.putPostData("relationId", relationId);
        apiParams.putPostData("homeId", homeId);
        apiParams.putPostData("shareName", shareName);
        apiParams.putPostData("users", users);
        asyncRequest(apiParams, AddShareInfoBean.class, listener);
    }

    /**
     * The uids are added to an existing relation, and the listener only learns whether the call
     * succeeded.
     */
    public void addShareUsers(long relationId, List<String> uids, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_USERS_ADD_API);
        apiParams.putPostData("relationId", relationId);
        apiParams.putPostData("uids", uids);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * removeUserShare and removeReceivedUserShare send the same single field and differ only in
     * the API name.
     */
    public void removeUserShare(long relationId, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_REMOVE_API);
        apiParams.putPostData("relationId", relationId);
        asyncRequestBoolean(apiParams, listener);
    }

    public void removeReceivedUserShare(long relationId, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_RECEIVED_REMOVE_API);
        apiParams.putPostData("relationId", relationId);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * Works by device id, not by relation, unlike the two removals above.
     */
    public void removeReceivedDevShare(String devId, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_RECEIVED_DEV_REMOVE_API);
        apiParams.putPostData("devId", devId);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * Add and update build identical parameters through schedule and differ only in the API name.
     */
    public void addShareSchedule(long relationId, String devId, long startTime, long endTime, ResultListener<Boolean> listener) {
        asyncRequestBoolean(schedule(SHARE_SCHEDULE_ADD_API, relationId, devId, startTime, endTime), listener);
    }

    public void updateShareSchedule(long relationId, String devId, long startTime, long endTime, ResultListener<Boolean> listener) {
        asyncRequestBoolean(schedule(SHARE_SCHEDULE_UPDATE_API, relationId, devId, startTime, endTime), listener);
    }

    /**
     * startTime and endTime are posted as given, with no ordering check.
     */
    private static ApiParams schedule(String api, long relationId, String devId, long startTime, long endTime) {
        ApiParams apiParams = params(api);
        apiParams.putPostData("relationId", relationId);
        apiParams.putPostData("devId", devId);
        apiParams.putPostData("startTime", startTime);
        apiParams.putPostData("endTime", endTime);
        return apiParams;
    }

    /**
     * All four invitation calls send countryCode and relationId through relation and differ only
     * in the API name.
     */
    public void cancelDeviceShare(String countryCode, long relationId, ResultListener<Boolean> listener) {
        asyncRequestBoolean(relation(SHARE_CANCEL_API, countryCode, relationId), listener);
    }

    public void sendShareInvitation(String countryCode, long relationId, ResultListener<Boolean> listener) {
        asyncRequestBoolean(relation(SHARE_INVITATION_SEND_API, countryCode, relationId), listener);
    }

    public void acceptShareInvitation(String countryCode, long relationId, ResultListener<Boolean> listener) {
        asyncRequestBoolean(relation(SHARE_INVITATION_ACCEPT_API, countryCode, relationId), listener);
    }

    public void rejectShareInvitation(String countryCode, long relationId, ResultListener<Boolean> listener) {
        asyncRequestBoolean(relation(SHARE_INVITATION_REJECT_API, countryCode, relationId), listener);
    }

    private static ApiParams relation(String api, String countryCode, long relationId) {
        ApiParams apiParams = params(api);
        apiParams.putPostData("countryCode", countryCode);
        apiParams.putPostData("relationId", relationId);
        return apiParams;
    }

    /**
     * The listener receives one DevShareUserBean per user the device is shared with.
     */
    public void queryDevShareUserList(String devId, ResultListener<ArrayList<DevShareUserBean>> listener) {
        ApiParams apiParams = params(SHARE_DEV_USER_LIST_API);
        apiParams.putPostData("devId", devId);
        asyncArrayList(apiParams, DevShareUserBean.class, listener);
    }

    /**
     * The sent and received info calls take the same relationId but parse into different bean
     * classes.
     */
    public void getUserShareInfo(long relationId, ResultListener<UserShareInfoBean> listener) {
        ApiParams apiParams = params(SHARE_USER_INFO_API);
        apiParams.putPostData("relationId", relationId);
        asyncRequest(apiParams, UserShareInfoBean.class, listener);
    }

    public void getReceivedShareInfo(long relationId, ResultListener<UserReceivedShareInfoBean> listener) {
        ApiParams apiParams = params(SHARE_RECEIVED_INFO_API);
        apiParams.putPostData("relationId", relationId);
        asyncRequest(apiParams, UserReceivedShareInfoBean.class, listener);
    }

    /**
     * Posts homeId as a long and parses each element as a PersonBean.
     */
    public void queryUserShareList(long homeId, ResultListener<ArrayList<PersonBean>> listener) {
        ApiParams apiParams = params(SHARE_USER_LIST_API);
        apiParams.putPostData("homeId", homeId);
        asyncArrayList(apiParams, PersonBean.class, listener);
    }

    /**
     * Takes no parameters; the session decides whose shares come back.
     */
    public void queryShareReceivedUserList(ResultListener<ArrayList<UserReceivedShareBean>> listener) {
        asyncArrayList(params(SHARE_RECEIVED_USER_LIST_API), UserReceivedShareBean.class, listener);
    }

    public void queryShareDevFromInfo(String devId, ResultListener<SharerInfoBean> listener) {
        ApiParams apiParams = params(SHARE_DEV_FROM_API);
        apiParams.putPostData("devId", devId);
        asyncRequest(apiParams, SharerInfoBean.class, listener);
    }

    /**
     * The sent and received renames send the same fields, relationId and name, under different API
     * names.
     */
    public void renameShareNickname(long relationId, String name, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_NICKNAME_API);
        apiParams.putPostData("relationId", relationId);
        apiParams.putPostData("name", name);
        asyncRequestBoolean(apiParams, listener);
    }

    public void renameReceivedShareNickname(long relationId, String name, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_RECEIVED_NICKNAME_API);
        apiParams.putPostData("relationId", relationId);
        apiParams.putPostData("name", name);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * enable is posted as a boolean under the key enable.
     */
    public void setShareStatus(long relationId, boolean enable, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_STATUS_API);
        apiParams.putPostData("relationId", relationId);
        apiParams.putPostData("enable", enable);
        asyncRequestBoolean(apiParams, listener);
    }

    /**
     * The device and group lists take no parameters and parse into the device and group response
     * beans.
     */
    public void queryShareDeviceList(ResultListener<ArrayList<DeviceRespBean>> listener) {
        asyncArrayList(params(SHARE_DEVICE_LIST_API), DeviceRespBean.class, listener);
    }

    public void queryShareGroupList(ResultListener<ArrayList<GroupRespBean>> listener) {
        asyncArrayList(params(SHARE_GROUP_LIST_API), GroupRespBean.class, listener);
    }

    public void queryShareDeviceCount(String countryCode, DeviceType deviceType, String ownerId, String gwId, ResultListener<Integer> listener) {
        ApiParams apiParams = params(SHARE_DEVICE_COUNT_API);
        apiParams.putPostData("countryCode", countryCode);
        // Sends the enum constant's name; a null deviceType throws NullPointerException before any
        // request is made.
        apiParams.putPostData("type", deviceType.name());
        apiParams.putPostData("ownerId", ownerId);
        apiParams.putPostData("gwId", gwId);
        asyncRequest(apiParams, Integer.class, listener);
    }

    /**
     * mode is posted as the raw int, without checking its range.
     */
    public void setShareMode(int mode, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(SHARE_MODE_API);
        apiParams.putPostData("mode", mode);
        asyncRequestBoolean(apiParams, listener);
    }
}
