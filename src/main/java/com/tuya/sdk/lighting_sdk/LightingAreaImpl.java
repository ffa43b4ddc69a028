/*
 * Represents one lighting area of a project. It reads and changes that area through two request
 * objects, then keeps a shared area cache manager, the home relation data and area observers in
 * step after each successful reply. The constructor resolves plugin services and fills areaInfo
 * from the cache. Methods that depend on areaInfo (config lookups, rename, delete, settings) stop
 * while it is null, and getAreaInfo refreshes it. Device moves go to transfer step chains or save
 * listeners, and task results feed updateCache, which moves each device between areas and reports
 * to the single registered status listener.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.AreaSetting;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.api.ITuyaLightingGroupPackPlugin;
import com.tuya.smart.interior.api.ITuyaLightingProjectPlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.sdk.api.IAreaDeviceStatusListener;
import com.tuya.smart.lighting.sdk.api.ILightingArea;
import com.tuya.smart.lighting.sdk.api.ILightingAreaObserverManager;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.api.ILightingStandardAreaDpsManager;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.bean.AreaConfig;
import com.tuya.smart.lighting.sdk.bean.AreaDeviceSummary;
import com.tuya.smart.lighting.sdk.bean.DeviceTaskResultBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackListBean;
import com.tuya.smart.lighting.sdk.bean.LightingDeviceListBean;
import com.tuya.smart.lighting.sdk.bean.RelationUpdateBean;
import com.tuya.smart.lighting.sdk.enums.ControlModeEnum;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ValueStore as well as the area interface, so the LightingDeviceMonitor built in the
 * constructor can report back through putBoolean and putLong.
 */
public class LightingAreaImpl implements ILightingArea, ValueStore {

    public static final String TAG = "LightingArea";
    private final ITuyaDevicePlugin devicePlugin;
    private final ITuyaHomePlugin homePlugin;
    /**
     * Holds a single listener: registering replaces the previous one, and unregistering or destroy
     * clears it. Every notification checks it for null first.
     */
    private IAreaDeviceStatusListener statusListener;

    private LightingDeviceMonitor areaStatusMonitor;

    private AreaApi areaApi;
    private AreaBusiness areaRequest;

    private long projectId;


    private ITuyaLightingProjectPlugin projectPlugin;
    private long areaId;

    /**
     * Created lazily and shared by both getLightingStandardAreaDpsManagerInstance overloads, so
     * whichever overload is called first fixes how it is built.
     */
    private ILightingStandardAreaDpsManager dpsManager;

    /**
     * Snapshot of this area. It is seeded from the cache, replaced by a successful getAreaInfo and
     * renamed by updateName; several methods refuse to run while it is null.
     */
    private SimpleAreaBean areaInfo;

    private final ITuyaLightingAreaCacheDisposeManager areaCacheDisposeManager;

    private ILightingAreaObserverManager observerManager;

    /**
     * Key of the last task result applied by updateCache, so the same result delivered twice is
     * applied once.
     */
    private String lastCacheKey = "";

    private AreaDeviceLoader deviceQuery;




    /**
     * Only projectId is validated: a value of 0 or less throws before any field is set. areaId is
     * taken as given, and querySubAreaBeanList treats an areaId of 0 as the project level.
     */
    public LightingAreaImpl(long projectId, long areaId) {
        if (projectId > 0) {
            this.areaId = areaId;
            this.projectId = projectId;
            areaRequest = new AreaBusiness();
            areaApi=new AreaApi();
            areaStatusMonitor = new LightingDeviceMonitor(areaId);
            deviceQuery = new AreaDeviceLoader(this.projectId, areaId);
            // Routes the monitor's updates into this object's putBoolean and putLong.
            areaStatusMonitor.setListener(this);
            this.devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
            this.homePlugin = PluginManager.service(ITuyaHomePlugin.class);
            this.projectPlugin = PluginManager.service(ITuyaLightingProjectPlugin.class);
            areaCacheDisposeManager = PluginManager.service(ILightingPlugin.class).getAreaDisposeInstance();
            observerManager = PluginManager.service(ILightingAreaPlugin.class).getAreaObserverManager();
            // May be null when the cache has no entry yet; getAreaInfo is the way to fill it from
            // the server.
            areaInfo = areaCacheDisposeManager.getCurrentAreaInfo(areaId);
        } else {
            throw new IllegalArgumentException("projectId is invalid");
        }

    }

    @Override
    public void getAreaInfo(ITuyaResultCallback<SimpleAreaBean> callback) {
        // Fetches the area from the server. On success it replaces areaInfo and writes the cache;
        // on failure it may answer from the cache instead.
        areaApi.getSingleArea(projectId, areaId, new Business.ResultListener<SimpleAreaBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, SimpleAreaBean simpleAreaBean, String s) {
                // On failure, if a cache manager and callback exist, the reply falls back to the
                // cached area info when the cache holds one; otherwise the server error is
                // passed on.
                if (areaCacheDisposeManager != null && callback != null) {
                    SimpleAreaBean currentAreaInfo = areaCacheDisposeManager.getCurrentAreaInfo(areaId);
                    // The cached value is delivered only when the cache holds one for this area.
                    if (currentAreaInfo != null) {
                        callback.onSuccess(currentAreaInfo);
                    } else {
                        callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                    }
                    return;
                }
                // This path is reached only when there is no cache manager or no callback.
                if (callback != null) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, SimpleAreaBean simpleAreaBean, String s) {
                // Set before the callback runs, so code in the callback already sees the new
                // values through getCreateAreaStatus and the config getters.
                areaInfo = simpleAreaBean;
                if (callback != null) {
                    callback.onSuccess(simpleAreaBean);
                }
                // The cache is written after the caller has been answered.
                if (areaCacheDisposeManager != null) {
                    areaCacheDisposeManager.setAreaSingleList(areaId, simpleAreaBean);
                }
            }
        });

    }

    @Deprecated
    @Override
    public void requestPutDeviceInArea(long homeId, List<String> devIds, final ITuyaResultCallback<RelationUpdateBean> callback) {
        // Older variant keyed by homeId. It passes the server result or error straight through and
        // touches no local state.
        areaRequest.saveDeviceRelations(homeId, areaId, devIds, new Business.ResultListener<RelationUpdateBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, RelationUpdateBean smartRelationResp, String s) {
                if (callback != null) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, RelationUpdateBean smartRelationResp, String s) {
                if (callback != null) {
                    callback.onSuccess(smartRelationResp);
                }

            }
        });
    }

    @Override
    public void requestPutDeviceInArea(List<String> devIds, final ITuyaResultCallback<DeviceTaskResultBean> callback) {
        // The reply is handled by GroupSaveListener, which gets this instance together with the
        // caller's callback.
        areaRequest.saveDevicesToGroup(projectId, areaId, devIds, new GroupSaveListener(this, callback));
    }

    public void putLocalConnectDevicesInAreaGroup(List<DeviceBean> deviceBeans, DefaultDeviceTransferListener listener) {
        // With a null or empty list, or a null listener, nothing is sent and the listener is never
        // called. The removal and transfer methods below instead answer an empty list with
        // handleResult(null).
        if (null != deviceBeans && deviceBeans.size() > 0 && null != listener) {
            List<String> devIdList = DeviceIdExtractor.extractDeviceIds(deviceBeans);
            // Builds the filter chain and starts it with execute, while the removal and
            // full-transfer chains are started with dispatch.
            TransferStep mMeshChain = TransferDealFactory.createFilterChain(projectId, areaId, devIdList, listener);
            mMeshChain.execute(devIdList);
        }
    }


    public void putRemoteConnectDevicesInAreaGroup(List<DeviceBean> deviceBeans, final DefaultDeviceTransferListener listener) {
        if (null != deviceBeans && deviceBeans.size() > 0 && null != listener) {
            List<String> devIds = DeviceIdExtractor.extractDeviceIds(deviceBeans);
            // Remote devices skip the step chain and are saved in one request, with
            // TransferSaveListener handling the reply.
            areaApi.saveDevicesToGroup(projectId, devIds, areaId, new TransferSaveListener(this, listener));
        }
    }

    public void removeDeviceFromAreaGroupByLocal(List<String> devIds, DefaultDeviceTransferListener listener) {
        // A null or empty id list is answered at once with handleResult(null), so the listener
        // must not be null here.
        if (devIds != null && devIds.size() > 0) {
            TransferStep mRemoveGroupChain = TransferDealFactory.createMeshChain(projectId,areaId, devIds, listener);
            mRemoveGroupChain.dispatch(devIds);
        } else {
            listener.handleResult(null);
        }
    }

    public void transferDevices(List<String> devIds, DefaultDeviceTransferListener listener) {
        if (devIds != null && devIds.size() > 0) {
            // Same shape as the removal path, but it uses the full chain built for this project
            // and area.
            TransferStep mFullChain = TransferDealFactory.createFullChain(projectId, areaId, devIds, listener);
            mFullChain.dispatch(devIds);
        } else {
            listener.handleResult(null);
        }
    }

    @Deprecated
    @Override
    public void getAddGroupResult(final String cacheKey, final ITuyaResultCallback<DeviceTaskResultBean> callback) {
        // Older variant. It polls a task by cacheKey and applies the successful devices to local
        // relations before answering the caller.
        areaRequest.getTaskResult(cacheKey, new Business.ResultListener<DeviceTaskResultBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, DeviceTaskResultBean bizResult, String s) {
                updateCache(cacheKey, bizResult);
                if (callback != null) {
                    callback.onSuccess(bizResult);
                }
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, DeviceTaskResultBean bizResult, String s) {
                if (callback != null) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }
            }
        });
    }

    /**
     * Moves each succeeded device into this area locally. It reads the device's previous area,
     * removes it from there and reports that area, sets the cached device record's areaId if one
     * exists, adds it here and reports this area. Example: two devices under key "k1" give four
     * onDeviceNumberChanged calls, and a repeat call with "k1" does nothing.
     */
    private void updateCache(String cacheKey, DeviceTaskResultBean bizResult) {
        if (bizResult == null) {
            L.e(TAG, "updateCache bizResult = null");
            return;
        }
        List<DeviceTaskResultBean.TaskResultBean> success = bizResult.getSuccess();
        if (success == null || success.size() == 0) {
            L.e(TAG, "updateCache list = null");
            return;
        }

        // Duplicate guard: a result whose key matches the last applied one is skipped.
        if (TextUtils.equals(lastCacheKey, cacheKey)) {
            return;
        }
        for (DeviceTaskResultBean.TaskResultBean successBean : success) {
            String devId = successBean.getDevId();
            // Read before the removal, so the first notification names the area the device is
            // leaving.
            long homeBeforeSaved = homePlugin.getRelationInstance().getAreaIdByDevId(devId);
            homePlugin.getRelationInstance().removeDevFromArea(successBean.getDevId());
            if (statusListener != null) {
                statusListener.onDeviceNumberChanged(successBean.getDevId(), homeBeforeSaved);
            }
            DeviceRespBean devRespBean = devicePlugin.getDataInstance().getDevRespBean(successBean.getDevId());
            if (devRespBean != null) {
                devRespBean.setAreaId(areaId);
            }

            homePlugin.getRelationInstance().addDevToArea(successBean.getDevId(), areaId);
            if (statusListener != null) {
                statusListener.onDeviceNumberChanged(successBean.getDevId(), areaId);
            }

        }
        // The key is recorded only after the whole loop has run.
        lastCacheKey = cacheKey;
    }

    @Override
    public void registerDeviceInStatusListener(IAreaDeviceStatusListener registerDeviceInStatusListener) {
        // Overwrites any listener registered earlier; only one is kept.
        this.statusListener = registerDeviceInStatusListener;
    }

    /**
     * 取消注册
     */
    @Override
    public void unRegisterDeviceInStatusListener() {
        this.statusListener = null;
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        if (statusListener == null) {
            return;
        }
        // Taken from the AreaCache singleton, not from the cache dispose manager.
        AreaBean homeBean = AreaCache.getInstance().get(areaId);
        statusListener.onDeviceInAreaStatus(null, homeBean);
    }

    @Override
    public void putLong(String key, long value) {
        if (statusListener != null) {
            statusListener.onDeviceNumberChanged(key, value);
        }
    }

    /**
     * 彻底销毁
     */
    @Override
    public void destroy() {
        // Cleared first, so the ValueStore callbacks find no listener while the monitor shuts
        // down.
        this.statusListener = null;
        areaStatusMonitor.destroy();
        ((Business) areaApi).onDestroy();
        // Exists only if one of the dps manager getters was called.
        if (dpsManager != null) {
            dpsManager.onDestroy();
        }
    }

    /**
     * 获取灯光DPID管理实例
     *
     * @return 灯光DPID管理实例
     */
    @Override
    public ILightingStandardAreaDpsManager getLightingStandardAreaDpsManagerInstance() {
        // Built on first use from the AreaBean currently in AreaCache; later calls return the same
        // instance even if the cache has changed since.
        if (dpsManager == null) {
            dpsManager = new StandardAreaDpsManager2(projectId, AreaCache.getInstance().get(areaId));
        }
        return dpsManager;
    }

    /**
     * 获取灯光DPID组管理实例
     *
     * @param controlModeEnum 控制模式
     * @return 对饮的组管理实例
     */
    @Override
    public ILightingStandardAreaDpsManager getLightingStandardAreaDpsManagerInstance(ControlModeEnum controlModeEnum) {
        // controlModeEnum has effect only when no manager exists yet. If either getter already
        // built one, it is returned unchanged.
        if (dpsManager == null) {
            dpsManager = new StandardAreaDpsManager2(projectId, AreaCache.getInstance().get(areaId), controlModeEnum);
        }
        return dpsManager;
    }

    @Override
    public int getCreateAreaStatus() {
        // Returns 0 while area info is not loaded.
        if (areaInfo == null) {
            return 0;
        }
        return areaInfo.getCanCreateStatus();
    }

    @Override
    public List<AreaConfig> getAreaCreateConfig() {
        // Returns null rather than an empty list when area info is missing.
        if (areaInfo == null) {
            return null;
        }
        List<AreaConfig> areaConfigs = new ArrayList<>();
        // Both configs are looked up by this area's room level.
        AreaConfig parentAreaConfig = projectPlugin.getProjectConfig().getParentAreaConfig(projectId, areaInfo.getRoomLevel());
        AreaConfig childAreaConfig = projectPlugin.getProjectConfig().getChildAreaConfig(projectId, areaInfo.getRoomLevel());
        // The list holds up to two entries, parent first, and a missing config is simply left out.
        // Example: a level with no parent config yields a one-element list holding the child
        // config.
        if (parentAreaConfig != null) {
            areaConfigs.add(parentAreaConfig);
        }

        if (childAreaConfig != null) {
            areaConfigs.add(childAreaConfig);
        }
        return areaConfigs;
    }

    @Override
    public AreaConfig getParentAreaConfig() {
        if (areaInfo == null) {
            return null;
        }
        return projectPlugin.getProjectConfig().getParentAreaConfig(projectId, areaInfo.getRoomLevel());

    }

    @Override
    public AreaConfig getChildAreaConfig() {
        if (areaInfo == null) {
            return null;
        }
        return projectPlugin.getProjectConfig().getChildAreaConfig(projectId, areaInfo.getRoomLevel());

    }

    @Override
    public void createSubArea(String name, final ITuyaResultCallback<SimpleAreaBean> callback) {
        // The callback must be non-null in this method. Without a child config for this level, an
        // error with an empty code is returned and no request is sent.
        AreaConfig childAreaConfig = getChildAreaConfig();
        if (childAreaConfig == null) {
            callback.onError("", "childAreaConfig cannot be null");
            return;
        }
        // Sends this area's id together with the child config id. On success the cache and the
        // observers are told that the new area sits under this one.
        areaApi.addArea(projectId, areaId, name, childAreaConfig.getId(), new Business.ResultListener<SimpleAreaBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, SimpleAreaBean simpleAreaBean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, SimpleAreaBean simpleAreaBean, String s) {
                if (areaCacheDisposeManager != null) {
                    areaCacheDisposeManager.createChildArea(projectId, areaId, simpleAreaBean);
                }
                if (observerManager != null) {
                    observerManager.getAreaChangeTrigger().onCreateArea(projectId, areaId, simpleAreaBean);
                }
                callback.onSuccess(simpleAreaBean);
            }
        });
    }

    @Override
    public void createParentArea(String name, final ITuyaResultCallback<SimpleAreaBean> callback) {
        // Same request shape as createSubArea, but with the parent config id.
        AreaConfig parentAreaConfig = getParentAreaConfig();
        if (parentAreaConfig == null) {
            callback.onError("", "parentAreaConfig cannot be null");
            return;
        }
        areaApi.addArea(projectId, areaId, name, parentAreaConfig.getId(), new Business.ResultListener<SimpleAreaBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, SimpleAreaBean simpleAreaBean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, SimpleAreaBean simpleAreaBean, String s) {
                if (areaCacheDisposeManager != null) {
                    areaCacheDisposeManager.createParentArea(projectId, areaId, simpleAreaBean);
                }
                if (observerManager != null) {
                    // Observers get 0 as the parent id here, while the cache call above receives
                    // this area's id.
                    observerManager.getAreaChangeTrigger().onCreateArea(projectId, 0L, simpleAreaBean);
                }
                callback.onSuccess(simpleAreaBean);
            }
        });

    }


    @Override
    public void getSubAreaBean(boolean isLoadFromCache, ITuyaResultCallback<List<SimpleAreaBean>> callback) {
        // The cache path answers synchronously from the cache manager's list of sub-areas.
        if (isLoadFromCache) {
            if (areaCacheDisposeManager != null) {
                callback.onSuccess(areaCacheDisposeManager.getCurrentSubAreas(areaId));
            }
        } else {
            // The server path goes through getAreaInfo, so it also refreshes areaInfo and the
            // cache, and on failure it may answer from the cached bean's sub-areas.
            getAreaInfo(new ITuyaResultCallback<SimpleAreaBean>() {
                @Override
                public void onSuccess(SimpleAreaBean simpleAreaBean) {
                    callback.onSuccess(simpleAreaBean.getAreas());
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            });
        }

    }


    @Override
    public void updateName(final String name, final ITuyaResultCallback<Boolean> callback) {
        // Needs areaInfo because the success handler renames it and reads its parent id.
        if (areaInfo == null) {
            callback.onError("", "parentAreaConfig cannot be null");
            return;
        }
        areaApi.updateArea(projectId, areaId, name, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String s) {
                // The caller is answered first. Then the new name is applied to areaInfo and the
                // cached AreaBean, observers are told, and the cache manager records the change.
                callback.onSuccess(result);
                areaInfo.setName(name);
                AreaBean currentAreaBean = areaCacheDisposeManager.getCurrentAreaBean(areaId);
                if (currentAreaBean != null) {
                    currentAreaBean.setName(name);
                }

                if (observerManager != null) {
                    observerManager.getAreaChangeTrigger().onAreaInfoChanged(projectId, areaInfo.getParentAreaId(), areaInfo);
                }

                areaCacheDisposeManager.modifyArea(projectId, areaId, name);
            }
        });
    }

    @Override
    public void delete(final ITuyaResultCallback<Boolean> callback) {
        // Needs areaInfo because its parent id is passed to observers on success.
        if (areaInfo == null) {
            callback.onError("", "parentAreaConfig cannot be null");
            return;
        }
        areaApi.deleteArea(projectId, areaId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean result, String s) {
                callback.onSuccess(result);
                // Observers are told before the cache entry is removed.
                if (observerManager != null) {
                    observerManager.getAreaChangeTrigger().onRemoveArea(projectId, areaInfo.getParentAreaId(), areaId);
                }
                areaCacheDisposeManager.deleteArea(projectId, areaId);
            }
        });
    }

    /**
     * 分页查询区域下的设备列表
     *
     * @param orderBy  排序字段
     * @param pageNum  页码
     * @param role     设备角色
     * @param callback 回调
     */
    @Override
    public void queryDeviceListInArea(String orderBy, int pageNum, String role, final ITuyaResultCallback<LightingDeviceListBean> callback) {
       // Delegates to the AreaDeviceLoader created for this project and area in the constructor.
       deviceQuery.loadAreaDevices(orderBy, pageNum, role, callback);
    }

    /**
     * 区域节点下设备汇总
     *
     * @param callback 回调
     */
    @Override
    public void queryDeviceSummary(final ITuyaResultCallback<List<AreaDeviceSummary>> callback) {
        // Delegates to the same loader.
        deviceQuery.loadAreaSummaries(callback);
    }

    @Override
    public void changeAreaSettings(AreaSetting areaSetting, final ITuyaResultCallback<AreaSetting> callback) {
        // Stops with an error while area info is not loaded, before any request is sent.
        if (areaInfo == null) {
            callback.onError("", "parentAreaConfig cannot be null");
            return;
        }
        areaApi.saveAreaSetting(projectId, areaSetting, new Business.ResultListener<AreaSetting>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, AreaSetting resultBean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, AreaSetting resultBean, String s) {
                // Fetched once and reused for each field below; a missing bean still lets
                // observers be told.
                AreaBean currentAreaBean = areaCacheDisposeManager.getCurrentAreaBean(areaId);
                // Each setting that the answer gives (not -1) is applied and told.
                if (resultBean.getCollectionStatus() != -1) {
                    if (currentAreaBean != null) {
                        currentAreaBean.setCollectionStatus(resultBean.getCollectionStatus());
                    }
                    observerManager.getAreaSettingChangeTrigger().onAreaCollectionStatusChanged(areaId, resultBean.getCollectionStatus());
                }
                if (resultBean.getQuickSwitchStatus() != -1) {
                    if (currentAreaBean != null) {
                        currentAreaBean.setQuickSwitchStatus(resultBean.getQuickSwitchStatus());
                    }
                    observerManager.getAreaSettingChangeTrigger().onAreaQuickSwitchStatusChanged(areaId, resultBean.getQuickSwitchStatus());
                }
                // Brightness goes to observers only; it is not stored on the cached AreaBean.
                if (resultBean.getCurrentBrightness() != -1) {
                    observerManager.getAreaSettingChangeTrigger().onAreaCurrentBrightnessChanged(areaId, resultBean.getCurrentBrightness());
                }

                // The caller is answered after all observers.
                callback.onSuccess(resultBean);
            }
        });
    }

    @Override
    public void getPackedGroupList(int page, String role, final ITuyaResultCallback<GroupPackListBean> callback) {
        // The plugin is looked up on each call rather than held in a field.
        ITuyaLightingGroupPackPlugin groupPackPlugin = PluginManager.service(ITuyaLightingGroupPackPlugin.class);
        groupPackPlugin.getGroupPackManager().getPackedGroupList(areaId, page, role, callback);
    }

    @Override
    public SimpleAreaBean getCurrentAreaCache() {
        // This and the cache getters below return null when no cache manager is available.
        if (areaCacheDisposeManager != null) {
            return areaCacheDisposeManager.getCurrentAreaInfo(areaId);
        }
        return null;
    }

    @Override
    public AreaBean getCurrentAreaBeanCache() {
        if (areaCacheDisposeManager != null) {
            return areaCacheDisposeManager.getCurrentAreaBean(areaId);
        }
        return null;
    }

    @Override
    public List<SimpleAreaBean> getSubAreaCache() {
        if (areaCacheDisposeManager != null) {
            return areaCacheDisposeManager.getCurrentSubAreas(areaId);
        }
        return null;
    }

    @Override
    public List<AreaBean> getSubAreaBeansCache() {
        if (areaCacheDisposeManager != null) {
            return areaCacheDisposeManager.getSubAreaBeans(areaId);
        }
        return null;
    }

    @Override
    public List<SimpleAreaBean> getSubAreaCache(boolean isAll) {
        if (areaCacheDisposeManager != null) {
            // isAll is passed through unchanged to the cache manager.
            return areaCacheDisposeManager.getCurrentSubAreas(areaId, isAll);
        }
        return null;
    }

    @Override
    public SimpleAreaBean getParentAreaCache() {
        if (areaCacheDisposeManager != null) {
            return areaCacheDisposeManager.getParentAreaInfo(areaId);
        }
        return null;
    }

    @Override
    public AreaBean getParentAreaBeanCache() {
        if (areaCacheDisposeManager != null) {
            return areaCacheDisposeManager.getParentAreaBean(areaId);
        }
        return null;
    }

    @Override
    public void querySubAreaBeanList(boolean isLoadFromCache, ITuyaResultCallback<List<AreaBean>> callback) {
        // The cache path answers synchronously, or with an error when no cache manager exists.
        if (isLoadFromCache) {
            if (areaCacheDisposeManager != null) {
                callback.onSuccess(areaCacheDisposeManager.getSubAreaBeans(areaId));
            } else {
                callback.onError("", "internal error,areaCacheDisposeManager cannot be null");
            }
        } else {
            areaApi.getAreaList(projectId, areaId, new Business.ResultListener<ArrayList<AreaBean>>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, ArrayList<AreaBean> areaBeans, String s) {
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, ArrayList<AreaBean> areaBeans, String s) {
                    // The server list is stored in both the AreaCache singleton and the cache
                    // manager. Each child is then linked in the home relation: to the project when
                    // this is area 0, otherwise to this area. The caller is answered last.
                    AreaCache.getInstance().put(areaBeans);
                    if (areaCacheDisposeManager != null) {
                        areaCacheDisposeManager.setSubAreaBean(areaId, areaBeans);
                    }
                    for (AreaBean areaBean : areaBeans) {
                        if (areaId == 0) {
                            homePlugin.getRelationInstance().addAreaBeanToHome(projectId, areaBean.getAreaId());
                        } else {
                            homePlugin.getRelationInstance().addAreaBeanToArea(areaId, areaBean);
                        }
                    }
                    callback.onSuccess(areaBeans);
                }
            });
        }
    }

    @Override
    public void getSubAreaList(ITuyaResultCallback<List<AreaBean>> callback) {
        // Always reads from the server, never from the cache.
        querySubAreaBeanList(false, callback);
    }
}
