/*
 * Manages group packs scoped to an area: it lists them from GroupPackBusiness, creates them
 * through a task from GroupPackTaskFactory, and manages their listeners. A successful listing
 * first writes the reported total into the cached area's group size, so cache and callback agree.
 * Listener registration and getGroupPackListener all go through the one
 * GroupPackListenerDispatcher instance, so whatever registers here is what that dispatcher holds.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.lighting.sdk.anno.GroupPackType;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPackListener;
import com.tuya.smart.lighting.sdk.api.ILightingGroupPackManager;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackListBean;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

public class AreaGroupPackManager implements ILightingGroupPackManager {

    /**
     * Eager singleton, so every caller of getInstance shares the same groupPackApi.
     */
    public final static AreaGroupPackManager INSTANCE = new AreaGroupPackManager();

    public static AreaGroupPackManager getInstance() {
        return INSTANCE;
    }

    public GroupPackBusiness groupPackApi = new GroupPackBusiness();

    @Override
    public void getPackedGroupList(long areaId, int pageIndex, String keyword, ITuyaResultCallback<GroupPackListBean> callback) {
        groupPackApi.listPackages(areaId, pageIndex, keyword, new Business.ResultListener<GroupPackListBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, GroupPackListBean groupPackListBean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, GroupPackListBean groupPackListBean, String s) {
                //更新缓存
                ILightingPlugin plugin = PluginManager.service(ILightingPlugin.class);
                // The size is updated only when the lighting plugin is available, the response has
                // a body and the area is in the current area cache. In every other case the list
                // still reaches the caller unchanged.
                if (plugin != null && groupPackListBean != null) {
                    SimpleAreaBean areaBean = plugin.getAreaDisposeInstance()
                            .getCurrentAreaInfo(areaId);
                    if (areaBean != null) {
                        areaBean.setGroupSize(groupPackListBean.getTotal());
                    }
                }
                callback.onSuccess(groupPackListBean);
            }
        });
    }

    /**
     * The device list is turned into ids twice, once for the task's setup and once as the execute
     * argument, and both calls get the same input. Results reach the caller through
     * DefaultDeviceTransferListener rather than an ITuyaResultCallback.
     */
    public void createPackedGroup(long areaId, long currentHomeId, String groupName, List<ComplexDeviceBean> deviceList, @GroupPackType String defaultGroupCode, DefaultDeviceTransferListener callback) {
        GroupPackTaskFactory
                .buildAddTask(currentHomeId, areaId, groupName,
                        GroupPackUtils.toDevIds(deviceList),
                        defaultGroupCode, callback)
                .execute(GroupPackUtils.toDevIds(deviceList));
    }

    public void registerGroupPackListener(ILightingGroupPackListener groupPackListener) {
        GroupPackListenerDispatcher.getInstance().addListener(groupPackListener);
    }

    public void unRegisterGroupPackListener(ILightingGroupPackListener groupPackListener) {
        GroupPackListenerDispatcher.getInstance().removeListener(groupPackListener);
    }

    public void clearGroupPackListener() {
        GroupPackListenerDispatcher.getInstance().clearListeners();
    }

    /**
     * Returns the shared dispatcher itself as a single listener. Code that fires group pack events
     * through it uses the same instance that register and unregister change.
     */
    @Override
    public ILightingGroupPackListener getGroupPackListener() {
        return GroupPackListenerDispatcher.getInstance();
    }
}
