/*
 * Declares the contract for sharing devices and groups between user accounts. It covers counting,
 * inviting, listing sent and received shares, renaming, schedules, share mode, and invitation
 * accept or reject. Every method returns void and reports asynchronously. Calls that yield data
 * use ITuyaResultCallback with a typed result, and calls that only succeed or fail use
 * IResultCallback. Shares are addressed by a long shareId, groups by groupId, and devices by a
 * devId string. Several device ids travel together as one devIds string.
 */
package com.tuya.sdk.personallib;

import com.tuya.smart.home.sdk.bean.DeviceType;
import com.tuya.smart.home.sdk.bean.ShareReceivedUserDetailBean;
import com.tuya.smart.home.sdk.bean.ShareSentUserDetailBean;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.ShareIdBean;

import java.util.List;

public interface DeviceShareApi {
    void onDestroy();

    /**
     * Takes both a DeviceType and a device or uuid identifier, so one call covers several kinds of
     * target.
     */
    void queryShareDeviceCount(String ownerId, DeviceType deviceType, String devId, String uuid, ITuyaResultCallback<Integer> callback);

    void inviteShareUsers(long homeId, String ownerId, String devIds, List<String> userAccount, ITuyaResultCallback<SharedUserInfoBean> callback);

    void getUserShareInfo(long groupId, ITuyaResultCallback<ShareSentUserDetailBean> callback);

    void getReceivedShareInfo(long groupId, ITuyaResultCallback<ShareReceivedUserDetailBean> callback);

    void queryDevShareUserList(String devId, ITuyaResultCallback<List<SharedUserInfoBean>> callback);

    void queryUserShareList(long groupId, ITuyaResultCallback<List<SharedUserInfoBean>> callback);

    void queryShareReceivedUserList(ITuyaResultCallback<List<SharedUserInfoBean>> callback);

    void queryShareDevFromInfo(String devId, ITuyaResultCallback<SharedUserInfoBean> callback);

    void renameShareNickname(long shareId, String name, IResultCallback callback);

    void renameReceivedShareNickname(long shareId, String name, IResultCallback callback);

    void setShareStatus(long shareId, boolean receive, IResultCallback callback);

    void removeUserShare(long shareId, IResultCallback callback);

    void removeReceivedUserShare(long shareId, IResultCallback callback);

    /**
     * The schedule window is given as two long values, start and end, for the devices in devIds.
     */
    void updateShareSchedule(long shareId, String devIds, long start, long end, IResultCallback callback);

    /**
     * Combines group, owner, devices and recipient ids in one call. The result is the
     * SharedUserInfoBean for the new share.
     */
    void addShare(long groupId, String ownerId, String devIds, ShareIdBean idBean, boolean receive, ITuyaResultCallback<SharedUserInfoBean> callback);

    void removeReceivedDevShare(String ownerId, IResultCallback callback);

    void addShareUsers(long groupId, List<String> userAccount, IResultCallback callback);

    void addShareSchedule(long shareId, String devIds, long dueTime, long invalidTime, IResultCallback callback);

    void setShareMode(int mode, IResultCallback callback);

    void sendShareInvitation(String uid, long groupId, IResultCallback callback);

    /**
     * Invitations are identified by a bizId and bizType pair. The reject and cancel calls below
     * take the same pair.
     */
    void acceptShareInvitation(String bizId, long bizType, IResultCallback callback);

    void rejectShareInvitation(String bizId, long bizType, IResultCallback callback);

    void cancelDeviceShare(String devId, long bizType, IResultCallback callback);
}
