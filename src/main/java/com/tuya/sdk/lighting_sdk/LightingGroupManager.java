/*
 * Process-wide manager for lighting device groups. It resolves the home and group plugin services
 * once at construction; group info and device-list queries go straight to the group model. Each
 * create method wraps the device list in one FilterGroup, extracts the device ids, builds a
 * TransferStep chain from TransferDealFactory and dispatches it, with results reaching the
 * caller's listener. Edit methods first look the group up in the home plugin's relation data and
 * stop silently if it is unknown, then carry the group, added and removed devices in the
 * FilterGroup. Observers kept in a copy-on-write list are told of group info changes.
 */
package com.tuya.sdk.lighting_sdk;

import android.text.TextUtils;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.api.ITuyaGroupModel;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.lighting.sdk.api.ILightingGroupManager;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.lighting.sdk.impl.DefaultGroupChangeObserver;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 智联灯群组功能管理，主要功能为：
 * 1、创建普通群组
 * 2、创建蓝牙/Mesh 群组
 */
public class LightingGroupManager implements ILightingGroupManager {

    /**
     * Built when the class initializes, so getInstance needs no locking and returns this same
     * object on every call.
     */
    public static final LightingGroupManager INSTANCE = new LightingGroupManager();

    public final ITuyaHomePlugin homePlugin;

    public final ITuyaGroupModel groupModel;

    /**
     * Copy-on-write iteration lets fireGroupInfoChanged walk a snapshot while observers register
     * or unregister, even from inside a callback, without a ConcurrentModificationException.
     */
    public final List<DefaultGroupChangeObserver> mObservers = new CopyOnWriteArrayList<>();

    public static LightingGroupManager getInstance() {
        return INSTANCE;
    }

    public LightingGroupManager() {
        homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        ITuyaGroupPlugin groupPlugin = PluginManager.service(ITuyaGroupPlugin.class);
        // groupModel stays null when no group plugin service is registered.
        groupModel = groupPlugin == null ? null : groupPlugin.newGroupModelInstance();
    }

    /**
     * Keeps list order and skips null beans and beans with a null or empty id; null or empty input
     * gives an empty list, never null. Example: [bean "d1", null, bean ""] yields ["d1"].
     */
    private List<String> extractDeviceIds(List<ComplexDeviceBean> devList) {
        List<String> devIdList = new ArrayList<>();
        if (devList != null && devList.size() > 0) {
            for (ComplexDeviceBean dev : devList) {
                if (dev != null && !TextUtils.isEmpty(dev.getDevId())) {
                    devIdList.add(dev.getDevId());
                }
            }
        }
        return devIdList;
    }

    @Override
    public void getGroupInfo(long groupId, long meshId, ITuyaResultCallback<GroupBean> callback) {
        groupModel.getGroupInfo(groupId, meshId, callback);
    }

    @Override
    public void getGroupDeviceList(long groupId, long meshId, String cloudTime, String sortKey, ITuyaResultCallback<List<GroupDeviceBean>> callback) {
        groupModel.getGroupDeviceList(groupId, meshId, cloudTime, sortKey, callback);
    }

    @Override
    public void createWifiGroup(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener) {
        // A null list returns at once without calling the listener; an empty non-null list still
        // builds and dispatches a chain with no ids.
        if (devList == null) {
            return;
        }
        List<String> devId = extractDeviceIds(devList);

        // No target group is set on this FilterGroup, so the chain gets all devices as one batch
        // with no existing group.
        FilterGroup filterGroup = new FilterGroup();
        filterGroup.setDevices(devList);

        List<FilterGroup> filterGroups = new ArrayList<>();
        filterGroups.add(filterGroup);
        // The chain takes the ids separately from the FilterGroup; dispatch starts it and progress
        // is reported only through listener.
        TransferStep chain = TransferDealFactory.createAreaAddChain(homeId, areaId, groupName, devId, listener);
        chain.dispatch(filterGroups);
    }

    @Override
    public void createZigBeeGroup(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener) {
        if (devList == null) {
            return;
        }
        List<String> devId = extractDeviceIds(devList);

        FilterGroup filterGroup = new FilterGroup();
        filterGroup.setDevices(devList);

        List<FilterGroup> filterGroups = new ArrayList<>();
        filterGroups.add(filterGroup);
        // Same setup as createWifiGroup; only the TransferDealFactory method used to build the
        // chain differs.
        TransferStep chain = TransferDealFactory.createAreaRemoveChain(homeId, areaId, groupName, devId, listener);
        chain.dispatch(filterGroups);
    }

    @Override
    public void createMeshGroupByGateway(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener) {
        if (devList == null) {
            return;
        }
        List<String> devId = extractDeviceIds(devList);

        FilterGroup filterGroup = new FilterGroup();
        filterGroup.setDevices(devList);

        List<FilterGroup> filterGroups = new ArrayList<>();
        filterGroups.add(filterGroup);
        // Again identical setup, differing only in the factory method that builds the chain.
        TransferStep chain = TransferDealFactory.createAreaRemoveGroupChain(homeId, areaId, groupName, devId, listener);
        chain.dispatch(filterGroups);
    }

    @Override
    public void createMeshGroupWithoutGateway(long homeId, long areaId, String groupName, List<ComplexDeviceBean> devList, DefaultDeviceTransferListener listener) {
        if (devList == null) {
            return;
        }
        List<String> devId = extractDeviceIds(devList);

        FilterGroup filterGroup = new FilterGroup();
        filterGroup.setDevices(devList);

        List<FilterGroup> filterGroups = new ArrayList<>();
        filterGroups.add(filterGroup);
        // Same setup once more, with createAreaAddGroupChain as the factory method.
        TransferStep chain = TransferDealFactory.createAreaAddGroupChain(homeId, areaId, groupName, devId, listener);
        chain.dispatch(filterGroups);
    }


    @Override
    public void editWifiGroup(long homeId, long areaId, long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener) {
        // The group must already be known to the home plugin's relation data; an unknown id
        // returns without notifying the listener.
        GroupBean groupBean = homePlugin.getRelationInstance().getGroupBean(groupId);
        if (groupBean == null) {
            return;
        }
        // Only the ids of addDevices go to the chain; needDeleteDevices travel solely inside the
        // FilterGroup. A null addDevices gives an empty id list while the FilterGroup still holds
        // null.
        List<String> devId = extractDeviceIds(addDevices);
        // make dev
        FilterGroup filterGroup = new FilterGroup();
        // Marks the existing group as the one the added devices join, unlike the create methods,
        // which set no group.
        filterGroup.setCanBeAddedGroup(groupBean);
        filterGroup.setDevices(addDevices);
        filterGroup.setNeedDeleteDevices(needDeleteDevices);

        List<FilterGroup> filterGroups = new ArrayList<>();
        filterGroups.add(filterGroup);
        TransferStep chain = TransferDealFactory.createGroupChain(homeId,areaId, devId, listener);
        chain.dispatch(filterGroups);
    }

    @Override
    public void editZigBeeGroup(long homeId,long areaId,long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener) {
        GroupBean groupBean = homePlugin.getRelationInstance().getGroupBean(groupId);
        if (groupBean == null) {
            return;
        }
        List<String> devId = extractDeviceIds(addDevices);
        // make dev
        FilterGroup filterGroup = new FilterGroup();
        filterGroup.setCanBeAddedGroup(groupBean);
        filterGroup.setDevices(addDevices);
        filterGroup.setNeedDeleteDevices(needDeleteDevices);

        List<FilterGroup> filterGroups = new ArrayList<>();
        filterGroups.add(filterGroup);

        // Same FilterGroup as editWifiGroup; only the chain factory method differs.
        TransferStep chain = TransferDealFactory.createDeviceChain(homeId,areaId, devId, listener);
        chain.dispatch(filterGroups);
    }

    @Override
    public void editMeshGroupByGateway(long homeId,long areaId,long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener) {
        GroupBean groupBean = homePlugin.getRelationInstance().getGroupBean(groupId);
        if (groupBean == null) {
            return;
        }
        List<String> devId = extractDeviceIds(addDevices);
        // make dev
        FilterGroup filterGroup = new FilterGroup();
        filterGroup.setDevices(addDevices);
        filterGroup.setCanBeAddedGroup(groupBean);
        filterGroup.setNeedDeleteDevices(needDeleteDevices);

        List<FilterGroup> filterGroups = new ArrayList<>();
        filterGroups.add(filterGroup);

        // Setter order here differs from the other edit methods but fills the same three fields,
        // so the dispatched FilterGroup is equivalent.
        TransferStep chain = TransferDealFactory.createMeshGroupChain(homeId,areaId, devId, listener);
        chain.dispatch(filterGroups);
    }

    @Override
    public void editMeshGroupWithoutGateway(long homeId,long areaId,long groupId, List<ComplexDeviceBean> addDevices, List<ComplexDeviceBean> needDeleteDevices, DefaultDeviceTransferListener listener) {
        GroupBean groupBean = homePlugin.getRelationInstance().getGroupBean(groupId);
        if (groupBean == null) {
            return;
        }
    }


    public void registerObserver(DefaultGroupChangeObserver observer) {
        // contains uses equals, so a repeat registration is ignored: the observer gets one call
        // per change and one unregister removes it.
        if (mObservers.contains(observer)) {
            return;
        }
        mObservers.add(observer);
    }

    public void unregisterObserver(DefaultGroupChangeObserver observer) {
        // Removing an observer that was never registered leaves the list unchanged.
        mObservers.remove(observer);
    }

    public void fireGroupInfoChanged(long groupId) {
        if (mObservers.isEmpty()) {
            return;
        }
        // Observers are called synchronously on the caller's thread, in registration order, with
        // the same groupId.
        for (DefaultGroupChangeObserver observer : mObservers) {
            observer.onGroupInfoChanged(groupId);
        }
    }
}
