/*
 * One lazily created, process-wide store for the cloud's answers about homes and devices. When it
 * is created, it registers itself on the MQTT channel. The home detail and single-device answers
 * are written into TuyaDeviceCache by bean class and id, while home beans sit in their own map.
 * The DeviceBean objects it returns are new objects built from the id alone. Dp reports from MQTT
 * and from the LAN listener both go through onDpReport, which merges them into the cached bean
 * before telling the DpReportListeners and the event bus. checkOnline remembers the last online
 * state per device, so listeners hear only changes.
 */
package com.tuya.sdk.device;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.hardware.DeviceListener;
import com.tuya.sdk.hardware.HardwareService;
import com.tuya.sdk.hardware.bean.HResponse;
import com.tuya.sdk.mqtt.TuyaMqttChannel;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.android.mqtt.ITuyaMqttRetainChannelListener;
import com.tuya.smart.android.mqtt.MqttMessageBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaHardwarePlugin;
import com.tuya.smart.interior.device.IDeviceMqttProtocolListener;
import com.tuya.smart.interior.device.ITuyaDevListCacheManager;
import com.tuya.smart.interior.device.ITuyaDeviceDataCacheManager;
import com.tuya.smart.interior.device.ITuyaGroupCache;
import com.tuya.smart.interior.device.ITuyaHardwareOnlineStatusListener;
import com.tuya.smart.interior.device.ITuyaProductCacheManager;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.api.ITuyaSearchDeviceListener;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.SigMeshBean;
import com.tuya.smart.sdk.enums.DeviceActiveEnum;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the cloud answered for the homes: the devices, groups, products and meshes of each home,
 * kept in the device cache ({@link TuyaDeviceCache}) that the cache beans of 008_device read.
 * A device asked for by id (getDevice, queryDev) is asked of the cloud and kept; the LAN layer's
 * device updates are relayed to the listeners registered here.
 */
public class TuyaDeviceDataManager implements ITuyaHomeDataManager, ITuyaDevListCacheManager,
        ITuyaDeviceDataCacheManager, ITuyaProductCacheManager, ITuyaDeviceListManager, ITuyaGroupCache,
        ITuyaMqttRetainChannelListener {
    /** A home with its devices, groups, products and meshes. */
    static final String API_HOME_DETAIL = "tuya.m.location.get";
    /** One device with its product. */
    static final String API_DEVICE = "tuya.m.device.get";

    /**
     * Volatile, so that the double-checked creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile TuyaDeviceDataManager sInstance;

    /**
     * Devices, groups, products, meshes and group-to-device relations all live here; the fields
     * below hold only listeners, homes and per-device state.
     */
    private final TuyaDeviceCache cache = new TuyaDeviceCache();
    /**
     * LinkedHashMap is not thread-safe, so every access goes through synchronized (homes).
     */
    private final Map<Long, HomeBean> homes = new LinkedHashMap<>();
    /**
     * Copy-on-write lists: notifications loop over a snapshot, so a listener may register or
     * unregister during a callback.
     */
    private final List<ITuyaSearchDeviceListener> searchListeners = new CopyOnWriteArrayList<>();
    private final List<ITuyaHardwareOnlineStatusListener> onlineListeners = new CopyOnWriteArrayList<>();
    private final List<DpReportListener> reportListeners = new CopyOnWriteArrayList<>();
    /** The online state that the listeners last heard of, per device. */
    private final Map<String, Boolean> onlineStates = new ConcurrentHashMap<>();
    /**
     * Added to device requests only when traceId is set; bizDm is then sent even if it is null.
     */
    private String traceId;
    private String bizDm;

    public static TuyaDeviceDataManager getInstance() {
        if (sInstance == null) {
            synchronized (TuyaDeviceDataManager.class) {
                if (sInstance == null) {
                    sInstance = new TuyaDeviceDataManager();
                    // Registered once, inside the lock, so that MQTT dp reports reach
                    // onMessageReceived from the moment the instance exists.
                    TuyaMqttChannel.getInstance().registerMqttRetainChannelListener(sInstance);
                }
            }
        }
        return sInstance;
    }

    public TuyaDeviceCache getCache() {
        return cache;
    }

    /**
     * Hears the dps that devices report, after the cache holds them, and the changes of their
     * online state.
     */
    public interface DpReportListener {
        /**
         * dps are keyed by dp id and hold only what this report carried, not the device's full
         * state.
         */
        void onDpReport(String devId, Map<String, Object> dps);

        /**
         * The default does nothing, so listeners that care only about dps need not implement it.
         */
        default void onStatusChanged(String devId, boolean online) {
        }
    }

    public void registerDpReportListener(DpReportListener listener) {
        // Duplicates are not filtered here, unlike discoveredLanDevice; a listener added twice
        // hears each report twice.
        reportListeners.add(listener);
    }

    public void unRegisterDpReportListener(DpReportListener listener) {
        reportListeners.remove(listener);
    }

    @Override
    public void onMessageReceived(MqttMessageBean bean) {
        // Only dp reports with a data object are handled; every other protocol is ignored here.
        if (bean.getProtocol() == TuyaMqttChannel.PROTOCOL_DP_REPORT && bean.getData() != null) {
            onDpReport(bean.getDataId(), bean.getData().getJSONObject("dps"));
            // A device that reports through the cloud is online there.
            DeviceRespBean device = getDevRespBean(bean.getDataId());
            if (device != null) {
                // The dps go to listeners first, then the online flag is set. So a device coming
                // back online is reported after its dps.
                device.isOnline = true;
                checkOnline(device.getDevId());
            }
        }
    }

    /**
     * Tells the listeners when the device's online state is not the one they last heard of: a
     * reloaded home, an MQTT report or the LAN can change it.
     */
    void checkOnline(String devId) {
        // A device that is not cached gets no recorded state, so its first change after caching
        // goes unreported.
        DeviceBean device = getDeviceBean(devId);
        if (device == null) {
            return;
        }
        boolean online = device.getIsOnline();
        // put returns the previous value, so the first sighting is only recorded. Example: nothing
        // then true is silent; true then false notifies with false.
        Boolean before = onlineStates.put(devId, online);
        if (before != null && before != online) {
            for (DpReportListener listener : reportListeners) {
                listener.onStatusChanged(devId, online);
            }
        }
    }

    /**
     * A device reported dps, by MQTT or on the LAN: the cache keeps them, the device's listeners
     * hear them, and the event bus tells that the device changed.
     */
    void onDpReport(String devId, Map<String, Object> dps) {
        DeviceRespBean device = getDevRespBean(devId);
        // Reports for devices not in the cache, or without dps, are dropped before any listener
        // hears them.
        if (device == null || dps == null) {
            return;
        }
        // Merges the report into the cached dps: {"1":true,"2":5} plus {"2":7} gives
        // {"1":true,"2":7}. Listeners get only the reported subset.
        device.getDps().putAll(dps);
        for (DpReportListener listener : reportListeners) {
            listener.onDpReport(devId, dps);
        }
        // The event carries the parent device id, so that views of a gateway can reload too.
        TuyaSdk.getEventBus().post(new DevUpdateEventModel(devId, device.getDeviceTopo().getParentDevId()));
    }

    /**
     * The home detail, as the cloud answers it: the home and everything in it.
     */
    static class HomeDetailBean {
        /**
         * Field names must match the answer's JSON keys for toJavaObject. A key missing from the
         * answer leaves its empty list, so putHome can loop without null checks.
         */
        public List<DeviceRespBean> devices = new ArrayList<>();
        public List<GroupRespBean> groups = new ArrayList<>();
        public List<ProductBean> products = new ArrayList<>();
        public List<BlueMeshBean> meshes = new ArrayList<>();
        public List<SigMeshBean> sigMeshes = new ArrayList<>();
    }

    /**
     * Asks the cloud for the home and everything in it, keeps the answer and subscribes to the
     * devices' MQTT reports.
     */
    public void requestHomeDetail(final long homeId, final ITuyaDataCallback<HomeBean> callback) {
        ApiParams params = new ApiParams(API_HOME_DETAIL, "1.0");
        params.setSessionRequire(true);
        // The home id goes both in the gid and in the post data.
        params.setGid(homeId);
        params.putPostData("homeId", homeId);
        new Business().asyncRequest(params, new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse response, JSONObject result, String apiName) {
                callback.onError(response.getErrorCode(), response.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse response, JSONObject result, String apiName) {
                // putHome runs in the result listener, and the callback gets the same HomeBean
                // that getHomeBean returns afterwards.
                callback.onSuccess(putHome(homeId, result));
            }
        });
    }

    HomeBean putHome(long homeId, JSONObject json) {
        // The answer is parsed twice: here as the cache payload, and again below as the HomeBean.
        HomeDetailBean detail = json.toJavaObject(HomeDetailBean.class);
        addProductList(detail.products);
        // Besides caching each device, addDevList checks its online state and subscribes its MQTT
        // topic.
        addDevList(detail.devices);
        for (GroupRespBean group : detail.groups) {
            putGroup(group);
        }
        for (BlueMeshBean mesh : detail.meshes) {
            cache.put(BlueMeshBean.class, mesh.getMeshId(), mesh);
        }
        for (SigMeshBean mesh : detail.sigMeshes) {
            cache.put(SigMeshBean.class, mesh.getMeshId(), mesh);
        }
        // The mesh plugin is optional; without it, meshes are only cached.
        ITuyaBlueMeshPlugin meshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        if (meshPlugin != null) {
            meshPlugin.getMeshInstance().updateBuleMesh(detail.meshes);
            meshPlugin.getSigMeshInstance().updateSigMesh(detail.sigMeshes);
        }
        HomeBean home = json.toJavaObject(HomeBean.class);
        home.setHomeId(homeId);
        // The device list is rebuilt from the detail's device ids, replacing whatever the HomeBean
        // parse put there.
        home.deviceList = new ArrayList<>();
        for (DeviceRespBean device : detail.devices) {
            home.deviceList.add(new DeviceBean(device.getDevId()));
        }
        synchronized (homes) {
            // Replaces any earlier bean for this home. Devices missing from the new answer keep
            // their cache entries.
            homes.put(homeId, home);
        }
        return home;
    }

    private void putGroup(GroupRespBean group) {
        // Group ids are cached as decimal strings (42 becomes "42"); getGroupBean converts the
        // same way.
        String id = String.valueOf(group.getId());
        cache.put(GroupRespBean.class, id, group);
        // A group whose devIds is null leaves any earlier relation as it was.
        if (group.devIds != null) {
            cache.relate(GroupRespBean.class, id, DeviceRespBean.class, group.devIds);
        }
    }

    @Override
    public HomeBean getHomeBean(long homeId) {
        synchronized (homes) {
            return homes.get(homeId);
        }
    }

    @Override
    public DeviceBean getDeviceBean(String devId) {
        // Returns a new bean on every call, built from the id; null when the id is null or its
        // entry was removed.
        return devId != null && cache.get(DeviceRespBean.class, devId) != null ? new DeviceBean(devId) : null;
    }

    @Override
    public DeviceBean getDev(String devId) {
        return getDeviceBean(devId);
    }

    @Override
    public DeviceRespBean getDevRespBean(String devId) {
        // The live cached bean itself, so callers that change it change the cache.
        return devId == null || cache.get(DeviceRespBean.class, devId) == null ? null
                : cache.get(DeviceRespBean.class, devId).content;
    }

    @Override
    public List<DeviceRespBean> getDevRespBeanList() {
        // Only entries with content; removed devices are skipped.
        return cache.all(DeviceRespBean.class);
    }

    @Override
    public List<DeviceBean> getDevList() {
        List<DeviceBean> list = new ArrayList<>();
        for (DeviceRespBean device : getDevRespBeanList()) {
            list.add(new DeviceBean(device.getDevId()));
        }
        return list;
    }

    /**
     * The devices whose communication goes through the given gateway.
     */
    public List<DeviceBean> subDevices(String gwId) {
        List<DeviceBean> list = new ArrayList<>();
        for (DeviceRespBean device : getDevRespBeanList()) {
            // Matches on the parent id; the gateway itself is left out even if its parent id names
            // itself.
            if (!TextUtils.equals(device.getDevId(), gwId) && TextUtils.equals(gwId, device.getDeviceTopo().getParentDevId())) {
                list.add(new DeviceBean(device.getDevId()));
            }
        }
        return list;
    }

    @Override
    public void getSubDevList(String gwId, ITuyaDataCallback<List<DeviceBean>> callback) {
        // Answers synchronously from the cache, with no cloud call.
        callback.onSuccess(subDevices(gwId));
    }

    @Override
    public GroupBean getGroupBean(long groupId) {
        String id = String.valueOf(groupId);
        // Null for a group that was never cached or was removed.
        if (cache.get(GroupRespBean.class, id) == null) {
            return null;
        }
        GroupRespBean resp = cache.get(GroupRespBean.class, id).content;
        GroupBean group = new GroupBean();
        group.id = resp.getId();
        group.name = resp.getName();
        group.productId = resp.getProductId();
        group.localKey = resp.getLocalKey();
        group.meshId = resp.getMeshId();
        group.localId = resp.getLocalId();
        group.groupKey = resp.groupKey;
        group.category = resp.getCategory();
        group.type = resp.getType();
        group.devIds = new ArrayList<>();
        group.deviceBeans = new ArrayList<>();
        // devIds keeps every related id, but deviceBeans only those still cached. Example:
        // relation {a,b} with b removed gives devIds [a,b], deviceBeans [a] and deviceNum 2.
        if (cache.getRelation(GroupRespBean.class, id, DeviceRespBean.class) != null) {
            for (Object devId : (Collection<?>) cache.getRelation(GroupRespBean.class, id, DeviceRespBean.class).content) {
                group.devIds.add((String) devId);
                DeviceBean device = getDeviceBean((String) devId);
                if (device != null) {
                    group.deviceBeans.add(device);
                }
            }
        }
        group.deviceNum = group.devIds.size();
        return group;
    }

    @Override
    public void addGroup(GroupBean groupBean) {
        // Copies the bean field by field into the cache form that getGroupBean reads back. A null
        // devIds keeps the old relation.
        GroupRespBean resp = new GroupRespBean();
        resp.id = groupBean.getId();
        resp.name = groupBean.getName();
        resp.productId = groupBean.getProductId();
        resp.localKey = groupBean.localKey;
        resp.meshId = groupBean.getMeshId();
        resp.localId = groupBean.getLocalId();
        resp.groupKey = groupBean.groupKey;
        resp.category = groupBean.getCategory();
        resp.type = groupBean.getType();
        resp.devIds = groupBean.devIds;
        putGroup(resp);
    }

    /**
     * The product of that id; the home data manager is asked with a device id, which gives the
     * device's product.
     */
    @Override
    public ProductBean getProductBean(String productId) {
        // The argument is tried as a device id first. If a device is cached under it, that
        // device's product is looked up; otherwise the argument is used as the product id.
        DeviceRespBean device = productId == null ? null : getDevRespBean(productId);
        if (device != null) {
            productId = device.getProductId();
        }
        return productId == null || cache.get(ProductBean.class, productId) == null ? null
                : cache.get(ProductBean.class, productId).content;
    }

    @Override
    public Map<String, SchemaBean> getSchema(String devId) {
        DeviceBean device = getDeviceBean(devId);
        // Null for a device that is not cached; otherwise the schema map that DeviceBean gives,
        // keyed by dp id.
        return device == null ? null : device.getSchemaMap();
    }

    @Override
    public Map<String, Object> getDps(String devId) {
        DeviceRespBean device = getDevRespBean(devId);
        // The same map that onDpReport merges reports into.
        return device == null ? null : device.getDps();
    }

    @Override
    public Object getDp(String devId, String dpId) {
        Map<String, Object> dps = getDps(devId);
        return dps == null ? null : dps.get(dpId);
    }

    /**
     * The dps of the device by dp code instead of dp id.
     */
    @Override
    public Map<String, Object> getDpCodes(String devId) {
        Map<String, Object> dps = getDps(devId);
        Map<String, SchemaBean> schema = getSchema(devId);
        if (dps == null || schema == null) {
            return null;
        }
        Map<String, Object> codes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> dp : dps.entrySet()) {
            // Dps that the schema lacks are dropped here, whereas toDpCodes keeps them under their
            // id.
            SchemaBean bean = schema.get(dp.getKey());
            if (bean != null) {
                codes.put(bean.getCode(), dp.getValue());
            }
        }
        return codes;
    }

    /**
     * Reported dps (by dp id) by dp code, where the device's schema names the dp.
     */
    public Map<String, Object> toDpCodes(String devId, Map<String, Object> dps) {
        Map<String, SchemaBean> schema = getSchema(devId);
        Map<String, Object> codes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> dp : dps.entrySet()) {
            SchemaBean bean = schema == null ? null : schema.get(dp.getKey());
            // With schema {"1": switch}, {"1":true,"9":3} becomes {"switch":true,"9":3}. With no
            // schema, every key stays an id.
            codes.put(bean == null ? dp.getKey() : bean.getCode(), dp.getValue());
        }
        return codes;
    }

    @Override
    public List<DeviceBean> getMeshDeviceList(String meshId) {
        List<DeviceBean> list = new ArrayList<>();
        for (DeviceRespBean device : getDevRespBeanList()) {
            // A null mesh id matches nothing and gives an empty list.
            if (meshId != null && TextUtils.equals(meshId, device.getMeshId())) {
                list.add(new DeviceBean(device.getDevId()));
            }
        }
        return list;
    }

    @Override
    public DeviceRespBean getSubDevRespBean(String meshId, String nodeId) {
        for (DeviceRespBean device : getDevRespBeanList()) {
            // Returns the first match, in cache insertion order.
            if (TextUtils.equals(meshId, device.getMeshId()) && TextUtils.equals(nodeId, device.getNodeId())) {
                return device;
            }
        }
        return null;
    }

    @Override
    public DeviceBean getSubDeviceBeanByNodeId(String meshId, String nodeId) {
        DeviceRespBean device = getSubDevRespBean(meshId, nodeId);
        return device == null ? null : new DeviceBean(device.getDevId());
    }

    @Override
    public void addDevList(List<DeviceRespBean> devices) {
        for (DeviceRespBean device : devices) {
            // put reuses an existing CacheObj, so its holders see the new bean, and a removed
            // device comes back under the same object.
            cache.put(DeviceRespBean.class, device.getDevId(), device);
            checkOnline(device.getDevId());
            // Subscribes the device's incoming topic with no callback, on every add, including for
            // devices already subscribed.
            TuyaMqttChannel.getInstance().subscribe(TuyaMqttChannel.TOPIC_IN + device.getDevId(), null);
        }
    }

    @Override
    public void addProductList(List<ProductBean> products) {
        for (ProductBean product : products) {
            cache.put(ProductBean.class, product.getId(), product);
        }
    }

    @Override
    public void removeDevCache(String devId) {
        // Only the content is cleared; the entry stays, so a later add reuses it.
        cache.remove(DeviceRespBean.class, devId);
    }

    @Override
    public void queryDev(long homeId, String devId, ITuyaDataCallback<DeviceBean> callback) {
        requestDevice(homeId, devId, callback);
    }

    @Override
    public void queryDev(String devId, ITuyaDataCallback<DeviceBean> callback) {
        // With no home given, the gid is 0.
        requestDevice(0, devId, callback);
    }

    @Override
    public void getDevice(String devId, ITuyaDataCallback<DeviceBean> callback) {
        requestDevice(0, devId, callback);
    }

    @Override
    public void getSubDev(String devId, String subDevId, ITuyaDataCallback<DeviceBean> callback) {
        // The gateway id is not used; the sub-device is fetched on its own.
        getDevice(subDevId, callback);
    }

    @Override
    public void getDeviceListByDevIds(final List<String> devIds, final ITuyaDataCallback<List<DeviceBean>> callback) {
        final List<DeviceBean> list = new ArrayList<>();
        // A one-element array lets the callbacks share a countdown. Success and failure both
        // count, and the callback fires once every id has answered. Failed ids are simply missing,
        // and the list follows the order of the answers. An empty input answers at once, and the
        // loop does nothing.
        final int[] left = {devIds.size()};
        if (devIds.isEmpty() && callback != null) {
            callback.onSuccess(list);
        }
        for (String devId : devIds) {
            getDevice(devId, new ITuyaDataCallback<DeviceBean>() {
                @Override
                public void onSuccess(DeviceBean device) {
                    list.add(device);
                    done();
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    done();
                }

                private void done() {
                    if (--left[0] == 0 && callback != null) {
                        callback.onSuccess(list);
                    }
                }
            });
        }
    }

    /**
     * Asks the cloud for one device and its product, and keeps them.
     */
    private void requestDevice(long homeId, final String devId, final ITuyaDataCallback<DeviceBean> callback) {
        ApiParams params = new ApiParams(API_DEVICE, "1.0");
        params.setSessionRequire(true);
        params.setGid(homeId);
        params.putPostData("devId", devId);
        // The trace pair is attached to every device request until setTraceIdAndBizDm replaces it.
        if (traceId != null) {
            params.putPostData("traceId", traceId);
            params.putPostData("bizDm", bizDm);
        }
        new Business().asyncRequest(params, new Business.ResultListener<JSONObject>() {
            @Override
            public void onFailure(BusinessResponse response, JSONObject result, String apiName) {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse response, JSONObject result, String apiName) {
                // The product is cached only when the answer includes one; the device is parsed
                // from the whole answer object.
                if (result.getJSONObject("product") != null) {
                    List<ProductBean> products = new ArrayList<>();
                    products.add(result.getJSONObject("product").toJavaObject(ProductBean.class));
                    addProductList(products);
                }
                List<DeviceRespBean> devices = new ArrayList<>();
                devices.add(result.toJavaObject(DeviceRespBean.class));
                addDevList(devices);
                if (callback != null) {
                    // The bean is read back from the cache after the add, so it is null only if
                    // the answer's device id differs.
                    callback.onSuccess(getDeviceBean(devId));
                }
            }
        });
    }

    @Override
    public void setTraceIdAndBizDm(String traceId, String bizDm) {
        this.traceId = traceId;
        this.bizDm = bizDm;
    }

    @Override
    public boolean checkGw(HgwBean hgwBean) {
        // A gateway counts as known only when it is a cached device.
        return hgwBean != null && getDevRespBean(hgwBean.getGwId()) != null;
    }

    @Override
    public DeviceBean gwToDeviceBean(GwDevResp gwDevResp) {
        // Only the id is carried over; everything else comes from the cache when the bean is read.
        return gwDevResp == null ? null : new DeviceBean(gwDevResp.getId());
    }

    @Override
    public <T> void registerDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener) {
        TuyaMqttChannel.getInstance().registerDeviceMqttListener(type, listener);
    }

    @Override
    public <T> void unRegisterDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener) {
        TuyaMqttChannel.getInstance().unRegisterDeviceMqttListener(type, listener);
    }

    @Override
    public void discoveredLanDevice(ITuyaSearchDeviceListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !searchListeners.contains(listener)) {
            searchListeners.add(listener);
        }
    }

    @Override
    public void unRegisterDiscoveredLanDeviceListener(ITuyaSearchDeviceListener listener) {
        searchListeners.remove(listener);
    }

    @Override
    public void registerTuyaHardwareOnlineStatusListener(ITuyaHardwareOnlineStatusListener listener) {
        if (listener != null && !onlineListeners.contains(listener)) {
            onlineListeners.add(listener);
        }
    }

    @Override
    public void unRegisterTuyaHardwareOnlineStatusListener(ITuyaHardwareOnlineStatusListener listener) {
        onlineListeners.remove(listener);
    }

    /**
     * Starts the LAN layer (the hardware plugin) and relays its device updates: each one to the
     * online-status listeners, and a device of a home here that came online to the search
     * listeners.
     */
    @Override
    public void startHardwareService() {
        ITuyaHardwarePlugin plugin = PluginManager.service(ITuyaHardwarePlugin.class);
        // Without a hardware plugin whose instance is a HardwareService, the LAN layer is not
        // started and no LAN reports arrive.
        if (plugin == null || !(plugin.getHardwareInstance() instanceof HardwareService)) {
            return;
        }
        HardwareService hardware = (HardwareService) plugin.getHardwareInstance();
        // Removing before adding keeps one registration, however often this is called.
        hardware.removeDeviceListener(lanListener);
        hardware.addDeviceListener(lanListener);
        hardware.startService(TuyaSdk.getApplication());
    }

    private final DeviceListener lanListener = new DeviceListener() {
        @Override
        public void onDevResponse(HResponse hResponse) {
            try {
                // A LAN answer is read as UTF-8 JSON. Answers with no dps object are skipped, and
                // parse errors are swallowed so that one bad frame does not break the listener.
                JSONObject report = JSON.parseObject(new String(hResponse.data, StandardCharsets.UTF_8));
                if (report != null && report.getJSONObject("dps") != null) {
                    onDpReport(hResponse.devId, report.getJSONObject("dps"));
                }
            } catch (RuntimeException e) {
                // a LAN answer that carries no dps
            }
        }

        @Override
        public void onDevUpdate(HgwBean hgwBean, boolean isActive) {
            // The cached online state is compared before the online-status listeners hear of the
            // update.
            checkOnline(hgwBean.getGwId());
            for (ITuyaHardwareOnlineStatusListener listener : onlineListeners) {
                listener.onDeviceOnlineStatusUpdate(hgwBean, isActive);
            }
            // Search listeners hear only of gateways that are active and already cached as
            // devices.
            if (isActive && checkGw(hgwBean)) {
                for (ITuyaSearchDeviceListener listener : searchListeners) {
                    listener.onDeviceFind(hgwBean.getGwId(), DeviceActiveEnum.ACTIVED);
                }
            }
        }
    };

    @Override
    public void startServerService() {
        // Starts the MQTT connection; dp reports then arrive through onMessageReceived.
        TuyaMqttChannel.getInstance().start();
    }
}
