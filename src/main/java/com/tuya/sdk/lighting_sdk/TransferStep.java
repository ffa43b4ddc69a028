/*
 * Base for a chain of steps that each process the same list of FilterGroups and pass it on through
 * nextStep. Each step receives its home, area, device ids and progress listener at construction,
 * and gets a group model from ITuyaGroupPlugin, which must be available. dispatch runs one step
 * and follows STATE_PASS_ON links, and finish runs onCleanup down the chain. cacheGroups and
 * collectDevIds are helpers shared by the steps.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.home.sdk.api.ITuyaGroupModel;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.lighting.sdk.api.IDeviceTransferListener;
import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.FilterGroup;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

public abstract class TransferStep<T> {

    /**
     * 处理完毕，停止跳转
     */
    public static final int STATE_DONE = 0;
    /**
     * 处理链条已经断开，结束处理
     */
    public static final int STATE_IDLE = 1;
    /**
     * 不处理，跳转到下一step 处理
     */
    public static final int STATE_PASS_ON = 2;
    /**
     * 没有可以处理的handler
     */
    public static final int STATE_NO_HANDLER = 3;
    /**
     * 重试
     */
    public static final int STATE_RETRY = 4;

    public ITuyaGroupModel groupModel;
    public IDeviceTransferListener transferListener;

    public long homeId;
    public long areaId;
    public List<String> devIds;
    /**
     * Input last handed to execute, kept so asynchronous subclasses can pass the full list to the
     * next step after draining a copy.
     */
    public List<FilterGroup> filterGroups;


    public abstract int execute(T filterGroups);

    public TransferStep nextStep;

    public TransferStep getNextStep() {
        return nextStep;
    }

    /**
     * Returns the step just set, not this one, so calls can be chained as
     * a.setNextStep(b).setNextStep(c).
     */
    public TransferStep setNextStep(TransferStep nextStep) {
        this.nextStep = nextStep;
        return nextStep;
    }

    public TransferStep(long homeId, long areaId, List<String> devIds,
                        DefaultDeviceTransferListener transferListener){
        this.homeId = homeId;
        this.areaId = areaId;
        this.devIds = devIds;
        this.transferListener = transferListener;
        groupModel = PluginManager.service(ITuyaGroupPlugin.class).newGroupModelInstance();
    }

    public abstract void onCleanup();

    public int dispatch(T filterGroups) {
        // STATE_PASS_ON forwards the same input to the next step's dispatch, or gives
        // STATE_NO_HANDLER at the end of the chain. Every other state, STATE_RETRY included, is
        // returned unchanged.
        int retState = execute(filterGroups);
        switch (retState) {
            case STATE_PASS_ON:
                if (getNextStep() != null) {
                    return getNextStep().dispatch(filterGroups);
                } else {
                    return STATE_NO_HANDLER;
                }
            case STATE_RETRY:
                break;
            default:
                break;
        }
        return retState;
    }

    /**
     * 缓存转分配后的组信息
     * @param filterGroups
     */
    public void cacheGroups(List<FilterGroup> filterGroups) {
        if (filterGroups == null ) {
            return;
        }
        ITuyaGroupPlugin groupPlugin = PluginManager.service(ITuyaGroupPlugin.class);
        if( groupPlugin == null || groupPlugin.getGroupCacheInstance() == null){
            return;
        }
        // The target group of each FilterGroup is added to the group cache, along with every group
        // listed as joined by its devices or need-delete devices.
        for (FilterGroup filterGroup : filterGroups) {
            if(groupPlugin!= null && filterGroup.getCanBeAddedGroup() != null) {
                groupPlugin.getGroupCacheInstance().addGroup(filterGroup.getCanBeAddedGroup());
            }

            List<ComplexDeviceBean> deviceList = filterGroup.getDevices();
            List<ComplexDeviceBean> needDeleteDevices = filterGroup.getNeedDeleteDevices();
            // Devices and need-delete devices are merged so both sets of joined groups are cached
            // in one loop.
            ArrayList<ComplexDeviceBean> tempList = new ArrayList<ComplexDeviceBean>();
            if (deviceList != null && deviceList.size() > 0) {
                tempList.addAll(deviceList);
            }

            if (needDeleteDevices != null && needDeleteDevices.size() > 0) {
                tempList.addAll(needDeleteDevices);
            }

            if (tempList.size() > 0) {
                for (ComplexDeviceBean temp : tempList) {
                    if (temp == null){
                        continue;
                    }

                    if(temp.getJoinedGroups() != null){
                        List<GroupBean> joinedGroups = temp.getJoinedGroups();
                        for(GroupBean groupBean : joinedGroups){
                            groupPlugin.getGroupCacheInstance().addGroup(groupBean);
                        }
                    }
                }
            }
        }
    }

    public List<String> collectDevIds(List<ComplexDeviceBean> devices){
        List<String> deviceIds = new ArrayList<>();
        if(devices != null && devices.size() > 0) {
            for (ComplexDeviceBean tempDevice : devices) {
                // Duplicates are dropped while first-seen order is kept, so [a, b, a] becomes [a,
                // b]; null or empty input gives an empty list.
                if(deviceIds.contains(tempDevice.getDevId()))
                    continue;
                deviceIds.add(tempDevice.getDevId());
            }
        }
        return deviceIds;
    }

    public void finish() {
        // Cleanup runs on this step first and then on each later step, ending at the first step
        // without a successor.
        onCleanup();
        if (getNextStep() != null) {
            getNextStep().finish();
        }
    }
}
