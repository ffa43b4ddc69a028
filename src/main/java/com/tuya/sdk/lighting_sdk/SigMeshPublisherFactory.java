/*
 * Sends area-wide lighting commands to SIG Mesh devices as local group multicasts. Each publish
 * method builds a dps JSON keyed by dp code, then looks up the cached area info. If the area is
 * not cached, it loads the project's area list first. It then walks the area and its sub-areas.
 * Within one call, each group is multicast once, with codes turned into dp ids using the schema of
 * the first cached device found in that group. Later devices of that group only add their node ids
 * to groupNodeIds. A single shared instance is created lazily, and its plugin services are fetched
 * in the constructor.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.device.bean.ValueSchemaBean;
import com.tuya.smart.home.sdk.bean.ProjectSigMeshDeviceGroup;
import com.tuya.smart.home.sdk.bean.ProjectSigMeshDeviceInfo;
import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ILightingPlugin;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.ITuyaSigMeshDevListCacheManager;
import com.tuya.smart.lighting.sdk.api.IAreaSigMeshLocalPublish;
import com.tuya.smart.lighting.sdk.api.ILightingAreaPlugin;
import com.tuya.smart.lighting.sdk.area.StandardDpsHelper;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.lighting.sdk.enums.AreaDpMode;
import com.tuya.smart.lighting.sdk.enums.LightDefaultSceneType;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.area.ITuyaLightingAreaCacheDisposeManager;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SigMeshPublisherFactory implements IAreaSigMeshLocalPublish {
    public static final String logTag = SigMeshPublisherFactory.class.getSimpleName();
    public final ITuyaSigMeshDevListCacheManager devListCacheManager;

    public final ITuyaLightingAreaCacheDisposeManager areaDisposeManager;

    public final ILightingAreaPlugin areaPlugin;

    /**
     * Set to true by publishSwitch and to false by the other named publish methods; publish leaves
     * it unchanged.
     */
    public volatile boolean switchPublishing = false;

    /**
     * Maps a group local id to the node ids of devices seen in that group. It outlives single
     * calls, but the first send to a group in a call replaces that group's list with a new
     * one-element list.
     */
    public final Map<String, List<String>> groupNodeIds = new ConcurrentHashMap<>();

    public ITuyaBlueMeshPlugin blueMeshPlugin;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile SigMeshPublisherFactory instance;

    public static SigMeshPublisherFactory getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (SigMeshPublisherFactory.class) {
                if (instance == null) {
                    instance = new SigMeshPublisherFactory();
                }
            }
        }

        return instance;
    }

    public SigMeshPublisherFactory() {
        devListCacheManager = getDevListCacheManager();
        blueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        ILightingPlugin plugin = PluginManager.service(ILightingPlugin.class);
        areaDisposeManager = plugin.getAreaDisposeInstance();
        areaPlugin = PluginManager.service(ILightingAreaPlugin.class);
    }

    private ITuyaSigMeshDevListCacheManager getDevListCacheManager() {
        // During the constructor the final field is still null, so the first call fetches the
        // manager from the device plugin; later calls return the stored one.
        return devListCacheManager == null ? PluginManager.service(ITuyaDevicePlugin.class).getTuyaSigMeshDevListCacheManager() : devListCacheManager;
    }

    /**
     * Static accessor that the anonymous callback in publishAfterAreaLoad uses with
     * SigMeshPublisherFactory.this.
     */
    public static ITuyaLightingAreaCacheDisposeManager getAreaDisposeManager(SigMeshPublisherFactory factory) {
        return factory.areaDisposeManager;
    }

    /**
     * groupMap is created by the calling publish method and shared by every level of the
     * recursion, so it decides whether a group has already been sent during this call.
     */
    private void publishToAreaDevices(SimpleAreaBean simpleAreaBean, String s, HashMap<String, String> groupMap, IResultCallback callback) {
        List<ProjectSigMeshDeviceInfo> devBeanList;
        // For room source 3 the device list is read by the parent area id rather than the area's
        // own id.
        if (simpleAreaBean.getRoomSource() == 3) {
            devBeanList = getDevListCacheManager().getSigMeshDeviceBeanByAreaId(simpleAreaBean.getParentAreaId());
        } else {
            devBeanList = getDevListCacheManager().getSigMeshDeviceBeanByAreaId(simpleAreaBean.getAreaId());
        }
        for (ProjectSigMeshDeviceInfo deviceInfo : devBeanList) {
            // Devices with no groups get nothing, since every send is addressed to a group.
            if (!deviceInfo.getGroups().isEmpty()) {
                DeviceBean devBean = getDevListCacheManager().getDevByMac(deviceInfo.getMeshId(), deviceInfo.getMac());
                // A device that cannot be found in the cache by mesh id and MAC is skipped,
                // because its schema is needed to build the payload.
                if (devBean == null) {
                    continue;
                }
                List<ProjectSigMeshDeviceGroup> groups = deviceInfo.getGroups();
                for (ProjectSigMeshDeviceGroup group : groups) {
                    // each group is sent only once; later devices of the group are just recorded
                    if (!groupMap.containsKey(group.getLocalId())) {
                        // The payload is converted with this device's schema only. Codes this
                        // device's schema lacks are dropped for the whole group.
                        String dpjson = toDpIdJson(devBean.getSchemaMap(), s);

                        // The callback is passed to every send, so one publish call can receive
                        // one onSuccess or onError per group sent.
                        sendMulticastDps(devBean.getMeshId(), devBean.getDevId(), group.getLocalId(),
                                devBean.getCategory(), dpjson, s, callback);
                        groupMap.put(group.getLocalId(), group.getLocalId());
                        List<String> nodeIds = new ArrayList<>();
                        nodeIds.add(devBean.getNodeId());
                        groupNodeIds.put(group.getLocalId(), nodeIds);
                    } else {
                        // The group's list was created when the group was first sent in this call.
                        // A device's node id is appended once, and duplicates are skipped.
                        List<String> nodeIds = groupNodeIds.get(group.getLocalId());
                        if (nodeIds != null && !nodeIds.contains(devBean.getNodeId())) {
                            nodeIds.add(devBean.getNodeId());
                            groupNodeIds.put(group.getLocalId(), nodeIds);
                        }
                    }
                }
            }
        }

        // Sub-areas are visited unless the area's type is 3. Because groupMap is shared, a group
        // found in both a parent and a child is multicast only once.
        if (simpleAreaBean.getAreas() != null && !simpleAreaBean.getAreas().isEmpty() && simpleAreaBean.getType() != 3) {
            for (SimpleAreaBean area : simpleAreaBean.getAreas()) {
                publishToAreaDevices(area, s, groupMap, callback);
            }
        }
    }

    public void publishSwitch(long projectId, AreaBean areaBean, boolean isOn, IResultCallback callback) {
        switchPublishing = true;
        HashMap<String, String> areaProductGroups = new HashMap<>();
        String dps = StandardDpsHelper.getAreaSwitchDps(isOn);

        // A null result means this area's info is not cached yet.
        SimpleAreaBean areaBean1 = getAreaDisposeManager(this).getCurrentAreaInfo(areaBean.getAreaId());
        if (areaBean1 == null) {
            publishAfterAreaLoad(projectId, areaBean, dps, areaProductGroups, callback);
        } else {
            publishToAreaDevices(areaBean1, dps, areaProductGroups, callback);
        }

    }

    /**
     * Takes a caller-built dps JSON keyed by dp code. It reads the dispose manager field directly,
     * which is the same object getAreaDisposeManager returns.
     */
    @Override
    public void publish(long projectId, String dps, AreaBean areaBean, IResultCallback callback) {
        HashMap<String, String> groupMap = new HashMap<>();
        SimpleAreaBean areaBean1 = areaDisposeManager.getCurrentAreaInfo(areaBean.getAreaId());
        if (areaBean1 == null) {
            publishAfterAreaLoad(projectId, areaBean, dps, groupMap, callback);
        } else {
            publishToAreaDevices(areaBean1, dps, groupMap, callback);
        }
    }

    public void publishBrightness(long projectId, AreaBean areaBean, int brightness, IResultCallback callback) {
        HashMap<String, String> areaProductGroups = new HashMap<>();
        switchPublishing = false;
        ValueSchemaBean brightSchema = DpsSchemaHelper.getBrightSchema();
        // The percentage is turned into a value within the bright schema's min and max by
        // PercentConverter before the dps are built.
        String dps = StandardDpsHelper.getAreaBrightDps(PercentConverter.fromPercent(brightness, brightSchema.getMin(), brightSchema.getMax()));
        SimpleAreaBean areaBean1 = getAreaDisposeManager(this).getCurrentAreaInfo(areaBean.getAreaId());
        if (areaBean1 == null) {
            publishAfterAreaLoad(projectId, areaBean, dps, areaProductGroups, callback);
        } else {
            publishToAreaDevices(areaBean1, dps, areaProductGroups, callback);
        }
    }

    public void publishAreaTemp(long projectId, AreaBean areaBean, int temperature, IResultCallback callback) {
        HashMap<String, String> areaProductGroups = new HashMap<>();
        switchPublishing = false;
        ValueSchemaBean tempSchema = DpsSchemaHelper.getTemperatureSchema();
        // The same percentage mapping as brightness, but into the temperature schema's range.
        String dps = StandardDpsHelper.getAreaTempratureDps(PercentConverter.fromPercent(temperature, tempSchema.getMin(), tempSchema.getMax()));
        SimpleAreaBean areaBean1 = getAreaDisposeManager(this).getCurrentAreaInfo(areaBean.getAreaId());
        if (areaBean1 == null) {
            publishAfterAreaLoad(projectId, areaBean, dps, areaProductGroups, callback);
        } else {
            publishToAreaDevices(areaBean1, dps, areaProductGroups, callback);
        }
    }

    public void publishColorData(long projectId, AreaBean areaBean, String colorData, IResultCallback callback) {
        HashMap<String, String> areaProductGroups = new HashMap<>();
        switchPublishing = false;
        String dps = StandardDpsHelper.getAreaColorDps(colorData);
        SimpleAreaBean areaBean1 = getAreaDisposeManager(this).getCurrentAreaInfo(areaBean.getAreaId());
        if (areaBean1 == null) {
            publishAfterAreaLoad(projectId, areaBean, dps, areaProductGroups, callback);
        } else {
            publishToAreaDevices(areaBean1, dps, areaProductGroups, callback);
        }
    }

    public void publishSceneStatus(long projectId, AreaBean areaBean, LightDefaultSceneType defaultSceneType, IResultCallback callback) {
        HashMap<String, String> areaProductGroups = new HashMap<>();
        switchPublishing = false;
        String dps = StandardDpsHelper.getSceneDps(defaultSceneType);
        SimpleAreaBean areaBean1 = getAreaDisposeManager(this).getCurrentAreaInfo(areaBean.getAreaId());
        if (areaBean1 == null) {
            publishAfterAreaLoad(projectId, areaBean, dps, areaProductGroups, callback);
        } else {
            publishToAreaDevices(areaBean1, dps, areaProductGroups, callback);
        }
    }

    public void publishSceneMode(long projectId, AreaBean areaBean, AreaDpMode areaDpMode, IResultCallback callback) {
        HashMap<String, String> areaProductGroups = new HashMap<>();
        switchPublishing = false;
        String dps = StandardDpsHelper.getModeDps(areaDpMode);
        SimpleAreaBean areaBean1 = getAreaDisposeManager(this).getCurrentAreaInfo(areaBean.getAreaId());
        if (areaBean1 == null) {
            publishAfterAreaLoad(projectId, areaBean, dps, areaProductGroups, callback);
        } else {
            publishToAreaDevices(areaBean1, dps, areaProductGroups, callback);
        }
    }


    // area info is not cached yet: load the area list first, then publish
    private void publishAfterAreaLoad(long projectId, AreaBean areaBean, String dps, HashMap<String, String> groupMap, IResultCallback callback) {
        // The cache is read again once the list has loaded. If the area is still absent, nothing
        // is sent and the callback receives no call. A load error goes straight to the callback.
        areaPlugin.getAreaManager().getAreaList(projectId, new ITuyaResultCallback<List<SimpleAreaBean>>() {
            @Override
            public void onSuccess(List<SimpleAreaBean> simpleAreaBeans) {
                SimpleAreaBean newArea = getAreaDisposeManager(SigMeshPublisherFactory.this).getCurrentAreaInfo(areaBean.getAreaId());
                if (newArea != null) {
                    publishToAreaDevices(newArea, dps, groupMap, callback);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * blueMeshPlugin is fetched again if it is null, because the constructor's lookup may have
     * returned nothing.
     */
    private void sendMulticastDps(String meshId, String maskAdd, String localId, String pid, String dpjson, String dps, final IResultCallback resultCallback) {
        if (blueMeshPlugin == null) {
            blueMeshPlugin = PluginManager.service(ITuyaBlueMeshPlugin.class);
        }
        L.e(logTag, "localId = " + localId);
        assert blueMeshPlugin != null;
        // A SIG Mesh device instance is made for the mesh id, and the multicast goes to the group
        // local id. Its single result is relayed to the caller's callback, if one was given.
        blueMeshPlugin.newSigMeshDeviceInstance(meshId).localSigMeshMulticastDps(localId, maskAdd, pid, dpjson, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                L.e(logTag, "code:" + code + "----- error:" + error);
                if (resultCallback != null) {
                    resultCallback.onError(code, error);
                }
            }

            @Override
            public void onSuccess() {
                L.e(logTag, "Success");
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            }
        });
    }

    /**
     * Parses the dps into an ordered map, then swaps each dp code key for the dp id whose schema
     * has that code. Unknown codes are logged and dropped. For example, {"power":true} with a
     * schema entry "20" whose code is "power" becomes {"20":true}. The output map is a HashMap, so
     * key order is not kept.
     */
    public static String toDpIdJson(Map<String, SchemaBean> schemaBeanMap, String dpsJson) {
        LinkedHashMap<String, Object> dpsMap = JSONObject.parseObject(dpsJson, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        Map<String, Object> sendDps = new HashMap<>();
        for (Map.Entry<String, Object> entry : dpsMap.entrySet()) {
            String dpId = findDpIdByCode(schemaBeanMap, entry.getKey());
            if (!TextUtils.isEmpty(dpId)) {
                sendDps.put(dpId, entry.getValue());
            } else {
                L.e(logTag, "dpCode:" + entry + "   not found dp");
            }
        }
        return new JSONObject(sendDps).toJSONString();
    }

    /**
     * A linear scan that returns the first schema key whose code matches. It returns an empty
     * string when none matches, which toDpIdJson treats as not found.
     */
    public static String findDpIdByCode(Map<String, SchemaBean> schemaMap, String dpCode) {
        for (Map.Entry<String, SchemaBean> entry : schemaMap.entrySet()) {
            if (TextUtils.equals(entry.getValue().getCode(), dpCode)) {
                return entry.getKey();
            }
        }
        return "";
    }

}
