/*
 * Keeps the links between homes, areas, devices and groups by editing beans already held by the
 * device data manager and the area cache, not by keeping copies. Device-to-area links live in two
 * places, the local map that getAreaIdByDevId reads and the cached device bean when it exists, and
 * addDevToArea and removeDevFromArea write both together. Home, area and group links only change
 * beans that are already cached, so a call naming an unknown home, device, area or group changes
 * nothing there. Most methods are synchronized on this instance, so list creation and duplicate
 * checks do not interleave.
 */
package com.tuya.sdk.home;

import com.tuya.sdk.device.TuyaDeviceDataManager;
import com.tuya.sdk.lighting_sdk.AreaCache;
import com.tuya.smart.home.sdk.api.IHomeCacheManager;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.device.bean.GroupRespBean;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.cache.CacheObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Which home, area or mesh each device, area and group belongs to. A device's area is kept on its
 * cached device too, where DeviceBean.getAreaId reads it; the area beans themselves are those of
 * the lighting area cache (005_tuya's AreaCache).
 */
public class HomeRelation implements IHomeCacheManager {
    /**
     * Device id to area id; the only source for getAreaIdByDevId, filled whether or not the device
     * bean is cached.
     */
    private final Map<String, Long> deviceAreas = new HashMap<>();

    /**
     * Puts the device in the home's device list (HomeBean.getDeviceList).
     */
    @Override
    public synchronized void addDevToHome(long homeId, String devId) {
        HomeBean home = TuyaDeviceDataManager.getInstance().getHomeBean(homeId);
        DeviceBean device = TuyaDeviceDataManager.getInstance().getDeviceBean(devId);
        if (home == null || device == null) {
            return;
        }
        // A home loaded without devices can have a null list; it is created here so the first add
        // succeeds.
        if (home.getDeviceList() == null) {
            home.deviceList = new ArrayList<>();
        }
        // Duplicates are found by device id rather than by bean identity, so adding the same
        // device twice leaves one entry.
        for (DeviceBean known : home.getDeviceList()) {
            if (devId.equals(known.devId)) {
                return;
            }
        }
        home.getDeviceList().add(device);
    }

    @Override
    public synchronized void addDevToArea(String devId, long areaId) {
        // Written before the bean lookup, so the area is still reported by getAreaIdByDevId for a
        // device whose bean is not cached.
        deviceAreas.put(devId, areaId);
        DeviceRespBean device = TuyaDeviceDataManager.getInstance().getDevRespBean(devId);
        if (device != null) {
            device.setAreaId(areaId);
        }
    }

    @Override
    public synchronized void removeDevFromArea(String devId) {
        deviceAreas.remove(devId);
        DeviceRespBean device = TuyaDeviceDataManager.getInstance().getDevRespBean(devId);
        if (device != null) {
            // 0 is the same no-area value that getAreaIdByDevId returns and that the area module
            // skips.
            device.setAreaId(0);
        }
    }

    /**
     * The device's area; 0 when it is in none.
     */
    @Override
    public synchronized long getAreaIdByDevId(String devId) {
        Long areaId = deviceAreas.get(devId);
        return areaId == null ? 0 : areaId;
    }

    /**
     * Puts the area in the home's area list (HomeBean.getCollectionList).
     */
    @Override
    public synchronized void addAreaBeanToHome(long homeId, long areaId) {
        HomeBean home = TuyaDeviceDataManager.getInstance().getHomeBean(homeId);
        AreaBean area = AreaCache.getInstance().get(areaId);
        if (home != null && area != null) {
            if (home.getCollectionList() == null) {
                home.setCollectionList(new ArrayList<AreaBean>());
            }
            // The duplicate check uses AreaBean's equals, so adding the same area twice leaves one
            // entry.
            if (!home.getCollectionList().contains(area)) {
                home.getCollectionList().add(area);
            }
        }
    }

    /**
     * The area cache lists an area under the parent that it names.
     */
    @Override
    public synchronized void addAreaBeanToArea(long parentAreaId, AreaBean areaBean) {
        // The bean passed in is changed in place, and its own areaId is the key it is cached
        // under.
        areaBean.parentAreaId = parentAreaId;
        AreaCache.getInstance().put(areaBean.areaId, areaBean);
    }

    @Override
    public synchronized AreaBean getAreaBeanByAreaId(long areaId) {
        return AreaCache.getInstance().get(areaId);
    }

    @Override
    public synchronized void addGroupToHome(long homeId, long groupId) {
        GroupRespBean group = group(groupId);
        if (group != null) {
            group.homeId = homeId;
        }
    }

    @Override
    public synchronized void addGroupToMesh(String meshId, long groupId) {
        GroupRespBean group = group(groupId);
        if (group != null) {
            group.meshId = meshId;
        }
    }

    private static GroupRespBean group(long groupId) {
        // Groups are cached under the decimal string of their id; a missing entry gives null and
        // the callers then do nothing.
        CacheObj<GroupRespBean> obj = TuyaDeviceDataManager.getInstance().getCache().get(GroupRespBean.class, String.valueOf(groupId));
        return obj == null ? null : obj.content;
    }

    @Override
    public GroupBean getGroupBean(long groupId) {
        return TuyaDeviceDataManager.getInstance().getGroupBean(groupId);
    }
}
