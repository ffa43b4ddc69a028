/*
 * Wraps one group pack in one home and drives its server calls through a GroupPackBusiness created
 * for each model. getGroupPack fetches the pack, stores it in groupPackBean and refreshes the
 * group and device caches from its joined groups. controlGroupPack depends on that fetch: it sends
 * dps locally to type-3 groups and then publishes them to the server. Add, rename and delete
 * notify the group pack listener from the ITuyaLightingGroupPackPlugin before calling the caller's
 * callback. Static accessors let the helper callback classes reach the model's id, home, business
 * and private local control.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.interior.device.ITuyaGroupCache;
import com.tuya.smart.lighting.sdk.anno.GroupPackType;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.bean.GroupDeviceListRespBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuya.smart.sdk.bean.SaveDeviceToGroupResp;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备组合model
 **/
public class GroupPackModel {
    public static final String TAG = "GroupPackModel";

    /**
     * Empty when the model is built with the single-argument constructor. In that case
     * getGroupPack does nothing, while the other calls still pass the empty id to the business.
     */
    public String groupPackId;
    public final GroupPackBusiness business;

    /**
     * The last pack fetched by getGroupPack. It is null until a fetch succeeds, and controlLocally
     * refuses to run while it is null.
     */
    public GroupPackBean groupPackBean;
    /**
     * The home used by the device-list, filter and publish calls. addGroupPack takes its own
     * homeId instead.
     */
    public long homeId;

    public GroupPackModel(long homeId) {
        this(homeId, "");
    }


    public GroupPackModel(long homeId, String groupPackId) {
        this.groupPackId = groupPackId;

        this.homeId = homeId;
        business = new GroupPackBusiness();
    }


    /**
     * Collects master device ids from the joined groups. If there are any, it asks the device data
     * cache manager to load those devices, passing null as the callback.
     */
    private void refreshDeviceCache(GroupPackBean groupPackBean) {
        List<String> masterDevIds = cacheJoinedGroups(groupPackBean);
        if (masterDevIds != null && masterDevIds.size() > 0) {
            ITuyaDevicePlugin tuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
            tuyaDevicePlugin.newTuyaDeviceDataCacheManager().getDeviceListByDevIds(masterDevIds, null);
        }
    }


    /**
     * Returns null when the bean or its joined groups are null or empty, which is why the caller
     * checks both null and size. For each non-null group it stamps the pack id and adds the group
     * to the group cache when one exists. For a type-3 group with a master device, it also
     * registers the group with the home and its mesh and records the master id. Example: three
     * groups, one null, one of type 3 with master device D1, and one of another type, give [D1].
     */
    private List<String> cacheJoinedGroups(GroupPackBean groupPackBean) {
        if (groupPackBean != null && groupPackBean.getJoinedGroups() != null
                && groupPackBean.getJoinedGroups().size() > 0) {

            List<String> masterDevIds = new ArrayList<>();
            ITuyaGroupPlugin tuyaGroupPlugin = PluginManager.service(ITuyaGroupPlugin.class);
            ITuyaGroupCache tuyaGroupCache = tuyaGroupPlugin.getGroupCacheInstance();
            ITuyaHomePlugin tuyaHomePlugin = PluginManager.service(ITuyaHomePlugin.class);
            for (GroupBean groupBean : groupPackBean.getJoinedGroups()) {
                if (groupBean == null) {
                    continue;
                }
                groupBean.setGroupPackId(groupPackBean.getGroupPackageId());
                if (tuyaGroupCache != null) {
                    tuyaGroupPlugin.getGroupCacheInstance().addGroup(groupBean);
                }
                if (groupBean.getGroupType() == 3) {
                    // A type-3 group without a master device is cached but not linked to the home
                    // or mesh, and adds no id.
                    if (!TextUtils.isEmpty(groupBean.getMasterDevId())) {
                        tuyaHomePlugin.getRelationInstance().addGroupToHome(homeId, groupBean.getId());
                        tuyaHomePlugin.getRelationInstance().addGroupToMesh(groupBean.getMeshId(), groupBean.getId());
                        masterDevIds.add(groupBean.getMasterDevId());
                    }
                }
            }

            return masterDevIds;
        }
        return null;
    }

    /**
     * 在设备组合信息拉取下来后，主动用存储于本地的group id,向group id中的设备发送dps控制指令。
     **/
    private void controlLocally(String dps, IResultCallback callback) {
        // Reports an error instead of sending when no pack has been fetched yet.
        if (groupPackBean == null) {
            callback.onError("", "control error,please invoke getGroupPackInfo method at first");
            return;
        }

        // With no joined groups there is nothing to send, and, unlike the null-bean case, the
        // callback is not called.
        if (groupPackBean.getJoinedGroups() == null) {
            return;
        }

        ArrayList<GroupDeviceBean> list = new ArrayList<>();
        for (GroupBean groupBean : groupPackBean.getJoinedGroups()) {
            if (groupBean == null) {
                continue;
            }

            if (groupBean.getGroupType() == 3) {
                // Each type-3 group gets its own sender. Its results are only logged and never
                // reach the caller's callback, which hears about the server publish instead.
                GroupDpSender sender = new GroupDpSender(groupBean);
                sender.send(dps, new IResultCallback() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        L.e(TAG, "local control error-->" + errorMessage);
                    }

                    @Override
                    public void onSuccess() {
                        L.i(TAG, "local control success");
                    }
                });
            }
        }

        if (list.size() <= 0) {
            return;
        }
    }

    /**
     * A static bridge so GroupPackFetchCallback, in the same package, can reach the private
     * controlLocally.
     */
    public static void controlLocally(GroupPackModel model, String dps, IResultCallback callback) {
        model.controlLocally(dps, callback);
    }

    public static String getGroupPackId(GroupPackModel model) {
        return model.groupPackId;
    }

    public static long getHomeId(GroupPackModel model) {
        return model.homeId;
    }

    public static GroupPackBusiness getBusiness(GroupPackModel model) {
        return model.business;
    }

    //拉取设备组合信息接口
    public void getGroupPack(ITuyaResultCallback<GroupPackBean> callback) {
        // With no pack id the method returns without calling the callback, so a caller waiting on
        // it gets no reply.
        if (TextUtils.isEmpty(groupPackId)) {
            return;
        }

        business.getPackage(groupPackId, new Business.ResultListener<GroupPackBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, GroupPackBean groupPackBean, String s) {
                //刷新groups joined device cache

                refreshDeviceCache(groupPackBean);
                // The bean is stored after the caches are refreshed and before the callback runs,
                // so a callback such as GroupPackFetchCallback already sees it in controlLocally.
                GroupPackModel.this.groupPackBean = groupPackBean;
                if (callback != null) {
                    callback.onSuccess(groupPackBean);
                }
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, GroupPackBean groupPackBean, String s) {
                if (callback != null) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }
        });
    }

    public void addGroupPack(long homeId, String groupPackName, @GroupPackType String groupPackageType, ITuyaResultCallback<GroupPackBean> callback) {
        business.addPackage(homeId, groupPackName, groupPackageType, new Business.ResultListener<GroupPackBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, GroupPackBean groupPackBean, String s) {
                ITuyaLightingGroupPackPlugin plugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
                if (plugin != null) {
                    // Listeners hear of the new pack before the caller's callback, which must not
                    // be null.
                    plugin.getGroupPackManager().getGroupPackListener().onGroupPackAdded(groupPackBean);
                }
                callback.onSuccess(groupPackBean);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, GroupPackBean groupPackBean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }
        });
    }

    public void updateGroupPackInfo(String targetName, IResultCallback callback) {
        this.business.updatePackage(groupPackId, targetName, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                ITuyaLightingGroupPackPlugin plugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
                if (plugin != null) {
                    // Notifies listeners with the requested targetName, not a name read back from
                    // the server.
                    plugin.getGroupPackManager().getGroupPackListener().onGroupPackInfoChanged(groupPackId, targetName);
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean result, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }
        });
    }

    /**
     * 取得设备组合可用设备
     */
    public void getGroupDeviceList(int groupType, String keyWord, ITuyaResultCallback<GroupDeviceListRespBean> callback) {
        // Uses the model's own home; the listener caches the result under that home before
        // answering.
        business.listPackageDevices(homeId, groupPackId, groupType, keyWord,
                new GroupDeviceListNoHomeListener(this, callback));
    }

    /**
     * 取得设备组合可用设备（可跨家庭获取）
     */
    public void getGroupDeviceListByHome(long homeId, long currentHomeId, String keyWord, int groupType, String groupPackageIds, ITuyaResultCallback<GroupDeviceListRespBean> callback) {
        // The homeId parameter shadows the field, so the query and the cache use the passed home,
        // while groupPackId still comes from the model.
        business.listJoinableDevices(homeId, currentHomeId, groupPackId, keyWord, groupType, groupPackageIds,
                new GroupDeviceListListener(this, callback, homeId));
    }


    /**
     * 保存设备到组合内
     */
    public void saveDevicesToGroup(List<String> devIds, List<String> removeDeviceIds, Business.ResultListener<SaveDeviceToGroupResp> listener) {
        // The caller's listener gets the raw business result; no caches or listeners are touched.
        business.saveDevicesToPackage(groupPackId, devIds, removeDeviceIds, listener);
    }


    /**
     * 删除设备组合
     **/
    public void deleteGroupPack(final IResultCallback callback) {
        business.deletePackage(groupPackId, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                ITuyaLightingGroupPackPlugin plugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
                if (plugin != null) {
                    // groupPackId is read when the reply arrives, so a change to the field in
                    // between changes the id that is reported.
                    plugin.getGroupPackManager().getGroupPackListener().onGroupPackDeleted(groupPackId);
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean result, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }
        });
    }

    /**
     * 获取当前设备组合中已经加入的组
     */
    public void getJoinedGroups(ITuyaResultCallback<List<GroupBean>> callback) {
        // Fetches from the server instead of reading groupPackBean, which also refreshes the
        // stored bean and the caches. A null bean is reported as an error.
        getGroupPack(new ITuyaResultCallback<GroupPackBean>() {
            @Override
            public void onSuccess(GroupPackBean groupPackBean) {
                if (groupPackBean == null) {
                    callback.onError("", "internal error,GroupPackBean cannot be null");
                } else {
                    callback.onSuccess(groupPackBean.getJoinedGroups());
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                callback.onError(errorCode, errorMessage);
            }
        });

    }


    /**
     * 将设备组合中所有加入过的组，通过指定设备进行过滤
     */
    public void getFilteredGroups(List<String> deviceIds, boolean keepMesh, ITuyaResultCallback<ArrayList<FilterGroup>> callback) {
        // keepMesh true is sent as 0, and false as 1.
        business.filterMeshDevices(homeId, groupPackId, deviceIds, keepMesh ? 0 : 1, new Business.ResultListener<ArrayList<FilterGroup>>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<FilterGroup> filterGroups, String s) {
                callback.onSuccess(filterGroups);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<FilterGroup> filterGroups, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }
        });
    }

    /***
     * 设备组合控制
     * @param dpsMap 设备的dps数据
     */
    public void controlGroupPack(String dpsMap, IResultCallback callback) {
        // Fetch first, then control: once the pack arrives, GroupPackFetchCallback sends locally
        // and publishes to the server. A failed fetch goes to the callback.
        getGroupPack(new GroupPackFetchCallback(this, dpsMap, callback));

    }
}
