/*
 * Bridges the home device sharing interface to a ShareBusiness request layer, turning each
 * listener-based network reply into the simpler IResultCallback or ITuyaResultCallback form. Each
 * method hands its arguments to one ShareBusiness call together with an anonymous
 * Business.ResultListener. Every onFailure becomes onError with the response's own error code and
 * message. onSuccess either calls onSuccess directly, checks a Boolean result first, or reshapes
 * the payload through ShareBeanConverter or by stamping the response time. All requests share the
 * one ShareBusiness held by the object, onDestroy hands teardown to it, and a null caller callback
 * simply means the outcome is dropped.
 */
package com.tuya.sdk.personallib;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.personal.bean.AddShareInfoBean;
import com.tuya.sdk.personal.bean.DevShareUserBean;
import com.tuya.sdk.personal.bean.UserReceivedShareBean;
import com.tuya.sdk.personal.bean.UserReceivedShareInfoBean;
import com.tuya.sdk.personal.bean.UserShareInfoBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceShare;
import com.tuya.smart.home.sdk.bean.DeviceType;
import com.tuya.smart.home.sdk.bean.PersonBean;
import com.tuya.smart.home.sdk.bean.ShareReceivedUserDetailBean;
import com.tuya.smart.home.sdk.bean.ShareSentUserDetailBean;
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean;
import com.tuya.smart.home.sdk.bean.SharerInfoBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.ShareIdBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-request state: every method builds a fresh listener that captures only its own
 * callback and arguments, so concurrent calls do not share results through fields.
 */
public class ShareServiceImpl implements ITuyaHomeDeviceShare {
    /**
     * Created once in the constructor and never reassigned, so every request made through one
     * ShareServiceImpl, and its onDestroy, reach the same ShareBusiness object.
     */
    public final ShareBusiness business;
    /**
     * Backing slot for getInstance; it stays null until the first getInstance call and is then
     * reused. Objects made with the public constructor are separate and each own their own
     * ShareBusiness.
     */
    public static ShareServiceImpl instance;
    public ShareServiceImpl() {
        business = new ShareBusiness();
    }
    /**
     * Lazily creates the shared object on first use and returns the same reference on later calls.
     * The check and assignment run without any locking.
     */
    public static ShareServiceImpl getInstance() {
        if (instance == null) {
            instance = new ShareServiceImpl();
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        business.onDestroy();
    }

    @Override
    public void removeUserShare(long id, final IResultCallback resultCallback) {
        // The Boolean payload is ignored here: any success reply reaches onSuccess even if the
        // server's result is false. The schedule and invitation methods handle this differently
        // and check the value.
        business.removeUserShare(id, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    // The error is taken from bizResponse rather than the errorMsg parameter.
                    // Every failure path in this class does the same, so callers always see the
                    // server's code and message pair.
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void removeReceivedUserShare(long id, final IResultCallback resultCallback) {
        // Same pattern as removeUserShare, but for a share the current user received rather than
        // one they sent. Success ignores the Boolean result.
        business.removeReceivedUserShare(id, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void updateShareSchedule(long id, String devid, long startTime, long endTime, final IResultCallback resultCallback) {
        // The relation id, device id and time window are forwarded unchanged, and no range check
        // is done here. A start later than the end is left for the server to reject.
        business.updateShareSchedule(id, devid, startTime, endTime, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                // Unboxes result, so a reply the transport counts as successful but whose payload
                // is false still reaches onError. For example, result == false gives
                // onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg()) and never
                // onSuccess.
                if (resultCallback != null && result) {
                    resultCallback.onSuccess();
                } else if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void addShareSchedule(long id, String devId, long startTime, long endTime, final IResultCallback resultCallback) {
        // Mirrors updateShareSchedule, but creates a schedule for the relation and device instead
        // of changing an existing one.
        business.addShareSchedule(id, devId, startTime, endTime, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                // As in updateShareSchedule, a false payload turns a transport success into
                // onError, so only a true result counts as a real success.
                if (resultCallback != null && result) {
                    resultCallback.onSuccess();
                } else if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void cancelDeviceShare(String countryCode, long relationId, final IResultCallback resultCallback) {
        // Success here ignores the Boolean payload, unlike acceptShareInvitation, which checks it.
        business.cancelDeviceShare(countryCode, relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void addShareUsers(long relationId, List<String> uids, final IResultCallback resultCallback) {
        // The uid list is passed to the business layer as given. This method does not filter it
        // for duplicates or empty input.
        business.addShareUsers(relationId, uids, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void rejectShareInvitation(String countryCode, long relationId, final IResultCallback resultCallback) {
        // Declining an invitation ignores the returned Boolean, so any success reply is reported
        // as onSuccess.
        business.rejectShareInvitation(countryCode, relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void acceptShareInvitation(String countryCode, long relationId, final IResultCallback resultCallback) {
        // Accepting checks the returned Boolean. A false payload is turned into onError even
        // though the request itself succeeded.
        business.acceptShareInvitation(countryCode, relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null && result) {
                    resultCallback.onSuccess();
                } else if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void sendShareInvitation(String countryCode, long relationId, final IResultCallback resultCallback) {

        business.sendShareInvitation(countryCode, relationId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                // Sending an invitation follows the accept rule: only a true payload reaches
                // onSuccess, and false is reported through the response's error fields.
                if (resultCallback != null && result) {
                    resultCallback.onSuccess();
                } else if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void removeReceivedDevShare(final String devId, final IResultCallback resultCallback) {
        // devId is final because the success listener uses it again after the request completes,
        // to clear that device from the local cache.
        business.removeReceivedDevShare(devId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                // The caller is notified before the cache is touched, so code running inside
                // onSuccess still finds the device in the cache at that moment.
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
                // Cache clean-up runs on success even when resultCallback is null, and never on
                // failure, so a rejected removal keeps the device cached. The device plugin may
                // not be registered, which is why its lookup is null-checked.
                ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
                if (iTuyaDevicePlugin != null) {
                    iTuyaDevicePlugin.getSyteNoDeviceInstance().removeDevCache(devId);
                }
            }
        });
    }

    @Override
    public void inviteShareUsers(long relationId, String homeId, String shareName, List<String> users, final ITuyaResultCallback<SharedUserInfoBean> resultCallback) {
        // homeId and shareName are forwarded with the user list. shareName is also kept by the
        // listener to fill the result bean.
        business.inviteShareUsers(relationId, homeId, shareName, users, new Business.ResultListener<AddShareInfoBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, AddShareInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, AddShareInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    // The result bean mixes the caller's shareName (as user name) with the
                    // server's relation id (as member id) and receiver name (as remark name). The
                    // user name is therefore echoed from the request rather than confirmed by the
                    // server.
                    SharedUserInfoBean sharedUserInfoBean = new SharedUserInfoBean();
                    sharedUserInfoBean.setUserName(shareName);
                    sharedUserInfoBean.setMemeberId(result.getRelationId());
                    sharedUserInfoBean.setRemarkName(result.getReceiverName());
                    resultCallback.onSuccess(sharedUserInfoBean);
                }
            }
        });
    }

    @Override
    public void queryDevShareUserList(String devId, final ITuyaResultCallback<List<SharedUserInfoBean>> resultCallback) {
        // The server's per-device share user list is converted in one step by ShareBeanConverter
        // before delivery. No sorting or filtering happens here.
        business.queryDevShareUserList(devId, new Business.ResultListener<ArrayList<DevShareUserBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<DevShareUserBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<DevShareUserBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(ShareBeanConverter.toSharedUserInfoList(result));
                }
            }
        });
    }

    @Override
    public void addShare(long uid, String countryCode, String shareName, ShareIdBean shareIdBean, boolean isTask, final ITuyaResultCallback<SharedUserInfoBean> resultCallback) {
        // Only the device ids and mesh ids are taken from shareIdBean, and null is passed in the
        // list slot between them. The uid, country code, share name and task flag are forwarded
        // unchanged.
        business.addShare(uid, countryCode, shareName, shareIdBean.getDevIds(), null,
                shareIdBean.getMeshIds(), isTask, new Business.ResultListener<AddShareInfoBean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, AddShareInfoBean result, String errorMsg) {
                        if (resultCallback != null) {
                            resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, AddShareInfoBean result, String errorMsg) {
                        if (resultCallback != null) {
                            // Builds the same three-field SharedUserInfoBean as inviteShareUsers:
                            // the user name comes from the request, and the member id and remark
                            // name come from the AddShareInfoBean reply.
                            SharedUserInfoBean sharedUserInfoBean = new SharedUserInfoBean();
                            sharedUserInfoBean.setUserName(shareName);
                            sharedUserInfoBean.setMemeberId(result.getRelationId());
                            sharedUserInfoBean.setRemarkName(result.getReceiverName());
                            resultCallback.onSuccess(sharedUserInfoBean);
                        }
                    }
                });
    }

    @Override
    public void getUserShareInfo(long memberId, final ITuyaResultCallback<ShareSentUserDetailBean> resultCallback) {
        // Details of one sent share, looked up by member id, are converted to
        // ShareSentUserDetailBean by ShareBeanConverter.toSentUserDetail.
        business.getUserShareInfo(memberId, new Business.ResultListener<UserShareInfoBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, UserShareInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, UserShareInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(ShareBeanConverter.toSentUserDetail(result));
                }
            }
        });
    }

    @Override
    public void getReceivedShareInfo(long sharedMemberId, final ITuyaResultCallback<ShareReceivedUserDetailBean> resultCallback) {
        // The received-share counterpart of getUserShareInfo. The server bean is converted by
        // ShareBeanConverter.toReceivedUserDetail.
        business.getReceivedShareInfo(sharedMemberId, new Business.ResultListener<UserReceivedShareInfoBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, UserReceivedShareInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, UserReceivedShareInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(ShareBeanConverter.toReceivedUserDetail(result));
                }
            }
        });
    }

    @Override
    public void queryUserShareList(long uid, final ITuyaResultCallback<List<SharedUserInfoBean>> resultCallback) {
        // The server answers with PersonBean entries, which are converted to SharedUserInfoBean,
        // the same element type queryDevShareUserList returns.
        business.queryUserShareList(uid, new Business.ResultListener<ArrayList<PersonBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<PersonBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<PersonBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(ShareBeanConverter.toSharedUserInfoListFromPersons(result));
                }
            }
        });
    }

    @Override
    public void queryShareReceivedUserList(final ITuyaResultCallback<List<SharedUserInfoBean>> resultCallback) {
        // Takes no id and delivers shares received by the current session's user. Entries come
        // back as UserReceivedShareBean and are converted to the shared list type.
        business.queryShareReceivedUserList(new Business.ResultListener<ArrayList<UserReceivedShareBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<UserReceivedShareBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<UserReceivedShareBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(ShareBeanConverter.toSharedUserInfoListFromReceived(result));
                }
            }
        });
    }

    @Override
    public void queryShareDevFromInfo(String devId, final ITuyaResultCallback<SharedUserInfoBean> resultCallback) {
        // Looks up who shared the given device. SharerInfoBean is converted to a single
        // SharedUserInfoBean.
        business.queryShareDevFromInfo(devId, new Business.ResultListener<SharerInfoBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, SharerInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, SharerInfoBean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(ShareBeanConverter.toSharedUserInfo(result));
                }
            }
        });
    }

    @Override
    public void renameShareNickname(long relationId, String nickName, final IResultCallback resultCallback) {
        // Renames a sent share's nickname. The Boolean payload is not checked, so any success
        // reply reaches onSuccess.
        business.renameShareNickname(relationId, nickName, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void renameReceivedShareNickname(long relationId, String nickName, final IResultCallback resultCallback) {
        // Same as renameShareNickname but for the received side of a relation.
        business.renameReceivedShareNickname(relationId, nickName, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void setShareStatus(long relationId, boolean status, final IResultCallback resultCallback) {
        // status is forwarded as-is, and the reply's Boolean is ignored on success.
        business.setShareStatus(relationId, status, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    public void queryShareDeviceList(final ITuyaResultCallback<List<DeviceRespBean>> resultCallback) {
        // Unlike the interface methods, this one passes the server's DeviceRespBean list through
        // unconverted, after stamping each entry with the response time.
        business.queryShareDeviceList(new Business.ResultListener<ArrayList<DeviceRespBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<DeviceRespBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<DeviceRespBean> result, String errorMsg) {
                if (resultCallback != null) {
                    // Each bean gets the server time from bizResponse.getT(), so later readers can
                    // tell which reply it came from. The list is changed in place and the same
                    // ArrayList is delivered. An empty list skips the loop and is delivered empty.
                    for (DeviceRespBean deviceRespBean : result) {
                        deviceRespBean.setResptime(bizResponse.getT());
                    }
                    resultCallback.onSuccess(result);
                }
            }
        });
    }

    public void queryShareGroupList(final ITuyaResultCallback<List<GroupRespBean>> resultCallback) {
        // Group counterpart of queryShareDeviceList, with the same in-place time stamping and
        // pass-through delivery.
        business.queryShareGroupList(new Business.ResultListener<ArrayList<GroupRespBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<GroupRespBean> result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<GroupRespBean> result, String errorMsg) {
                if (resultCallback != null) {
                    // Every GroupRespBean in the reply gets the same response timestamp. This only
                    // happens when a callback exists, since otherwise the list is discarded.
                    for (GroupRespBean groupRespBean : result) {
                        groupRespBean.setResptime(bizResponse.getT());
                    }
                    resultCallback.onSuccess(result);
                }
            }
        });
    }

    @Override
    public void queryShareDeviceCount(String countryCode, DeviceType deviceType, String ownerId, String gwId, final ITuyaResultCallback<Integer> resultCallback) {
        // Country code, device type, owner id and gateway id are all forwarded unchanged. The
        // Integer count is handed to the caller exactly as the business layer returns it.
        business.queryShareDeviceCount(countryCode, deviceType, ownerId, gwId, new Business.ResultListener<Integer>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Integer result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Integer result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(result);
                }
            }
        });
    }

    @Override
    public void setShareMode(int controlShare, final IResultCallback resultCallback) {
        // controlShare is forwarded as a raw int with no check on its range. The reply's Boolean
        // is ignored on success.
        business.setShareMode(controlShare, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean result, String errorMsg) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }
}
