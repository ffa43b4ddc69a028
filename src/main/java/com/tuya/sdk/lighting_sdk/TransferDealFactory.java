/*
 * Builds the fixed step chains used for device transfers. Each method creates its steps with the
 * same home id, area id, device ids and listener, links them with setNextStep in the order
 * written, and returns the first step. Each step passes its output to the next through execute, so
 * neighbouring steps must agree on the type passed. AreaPutDeviceTransferDeal forwards a
 * TransferResultSummary, which FinishTransferDeal expects, while ResultTransferDeal casts its
 * input to a list of filter groups.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

public class TransferDealFactory {

    /**
     * The longest chain, ten steps starting from a device list query. Only this chain ends with
     * AreaPutDeviceTransferDeal and FinishTransferDeal, so devices outside every filter group are
     * put straight into the area, and the listener receives a summary that includes the cloud
     * result.
     */
    public static TransferStep createFullChain(
            long homeId,
            long areaId,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        //列出所有目标分区下的所有群组
        TransferStep list = new DeviceListQueryTask(homeId, areaId, devIds, transferListener);
        //过滤出面板分组的设备
        TransferStep filterMesh = new FilterMeshDeviceTransferDeal(homeId, areaId, devIds, transferListener);
        //甄选出可转移的面板分组,并尝试更名分区
        TransferStep meshUpdate = new MeshGroupUpdateTask(homeId, areaId, devIds, transferListener);
        // 从原来的分区群组移除 移除不被支持转移的设备
        TransferStep groupRemove = new GroupRemoveTask(homeId, areaId, devIds, transferListener);
        // 同步新分区并移动设备,并移除不支持转移的设备
        TransferStep areaMove = new AreaDeviceMover(homeId, areaId, devIds, transferListener);

        //检查有没有同名的分区，如果没有则添加新分区,有则更新成员设备
        TransferStep groupCreate = new GroupCreator(homeId, areaId, devIds, transferListener);
        //把分区添加到对应的面板分组
        TransferStep meshAdd = new MeshGroupAddTask(homeId, areaId, devIds, transferListener);

        //把设备添加到对应的面板分区
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);

        // 把不在过滤群组中的设备放入目标分区
        TransferStep areaAddRemove = new AreaPutDeviceTransferDeal(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new FinishTransferDeal(transferListener);
        // AreaPutDeviceTransferDeal must stay directly before FinishTransferDeal, since it is the
        // step that builds the summary FinishTransferDeal takes.
        list.setNextStep(filterMesh).setNextStep(meshUpdate).setNextStep(groupRemove).setNextStep(areaMove).setNextStep(groupCreate).setNextStep(meshAdd).setNextStep(deviceBind).setNextStep(areaAddRemove).setNextStep(finish);

        return list;
    }

    /**
     * Leaves out the list query, mesh update, old-group removal and area move of the full chain.
     * The group list from FilterMeshDeviceTransferDeal goes straight to GroupCreator, and
     * ResultTransferDeal reports the outcome.
     */
    public static TransferStep createFilterChain(
            long homeId,
            long areaId,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {
        //筛选出面板设备
        TransferStep filterMesh = new FilterMeshDeviceTransferDeal(homeId, areaId, devIds, transferListener);
        //检查有没有同名的分区，如果没有则添加新分区,有则更新成员设备
        TransferStep groupCreate = new GroupCreator(homeId, areaId, devIds, transferListener);
        //把分区添加到对应的面板分组
        TransferStep meshAdd = new MeshGroupAddTask(homeId, areaId, devIds, transferListener);
        //把设备添加到对应的面板分区
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);
        // Returns FilterMeshDeviceTransferDeal itself, whose execute casts the starting input to a
        // list of strings.
        filterMesh.setNextStep(groupCreate).setNextStep(meshAdd).setNextStep(deviceBind).setNextStep(finish);
        return filterMesh;
    }

    /**
     * Runs the filter, mesh update and old-group removal steps of the full chain, then reports
     * through ResultTransferDeal.
     */
    public static TransferStep createMeshChain(
            long homeId,
            long areaId,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        //过滤出面板分组的设备
        TransferStep list = new FilterMeshDeviceTransferDeal(homeId, areaId, devIds, transferListener);
        //甄选出可转移的面板分组,并尝试更名分区
        TransferStep meshUpdate = new MeshGroupUpdateTask(homeId, areaId, devIds, transferListener);
        TransferStep groupUpdate = new GroupRemoveTask(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        list.setNextStep(meshUpdate).setNextStep(groupUpdate).setNextStep(finish);
        return list;
    }

    /**
     * Starts from GroupCreator with the given area name and flag 0. createAreaAddGroupChain is the
     * same chain with MeshGroupAddTask as the second step instead of BoundDeviceRecorder.
     */
    public static TransferStep createAreaAddChain(
            long homeId,
            long areaId,
            String areaName,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        //检查有没有同名的分区，如果没有则添加新分区,有则更新成员设备
        TransferStep groupCreate = new GroupCreator(homeId, areaId, devIds, areaName, 0, transferListener);
        //把设备添加到对应的zigbee群组
        TransferStep zigbeeBind = new BoundDeviceRecorder(homeId, areaId, devIds, transferListener);
        //把设备添加到对应的分区
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        groupCreate.setNextStep(zigbeeBind).setNextStep(deviceBind).setNextStep(finish);
        return groupCreate;
    }

    /**
     * Uses AddDeviceToGroupTransferDeal in place of BoundDeviceRecorder, with GroupCreator flag 1.
     */
    public static TransferStep createAreaRemoveChain(
            long homeId,
            long areaId,
            String areaName,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {


        //检查有没有同名的分区，如果没有则添加新分区,有则更新成员设备
        TransferStep groupCreate = new GroupCreator(homeId, areaId, devIds, areaName, 1, transferListener);
        //把设备添加到对应的zigbee群组
        TransferStep zigbeeBind = new AddDeviceToGroupTransferDeal(homeId, areaId, devIds, transferListener);
        //从分区中移除设备
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        // AddDeviceToGroupTransferDeal casts its input to a list of filter groups, so binding here
        // runs only if GroupCreator forwards such a list.
        groupCreate.setNextStep(zigbeeBind).setNextStep(deviceBind).setNextStep(finish);
        return groupCreate;
    }

    /**
     * Same steps as createAreaAddGroupChain, but GroupCreator receives flag 1, as in
     * createAreaRemoveChain.
     */
    public static TransferStep createAreaRemoveGroupChain(
            long homeId,
            long areaId,
            String areaName,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        //检查有没有同名的分区，如果没有则添加新分区,有则更新成员设备
        TransferStep groupCreate = new GroupCreator(homeId, areaId, devIds, areaName, 1, transferListener);
        //同步可转移的面板分组
        TransferStep mesh_Bind = new MeshGroupAddTask(homeId, areaId, devIds, transferListener);
        //从分区中移除设备
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        groupCreate.setNextStep(mesh_Bind).setNextStep(deviceBind).setNextStep(finish);
        return groupCreate;
    }

    public static TransferStep createAreaAddGroupChain(
            long homeId,
            long areaId,
            String areaName,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        //检查有没有同名的分区，如果没有则添加新分区,有则更新成员设备
        TransferStep groupCreate = new GroupCreator(homeId, areaId, devIds, areaName, 0, transferListener);
        //同步可转移的面板分组
        TransferStep mesh_Bind = new MeshGroupAddTask(homeId, areaId, devIds, transferListener);
        //把设备添加到对应的分区
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        groupCreate.setNextStep(mesh_Bind).setNextStep(deviceBind).setNextStep(finish);
        return groupCreate;
    }

    public static TransferStep createGroupChain(
            long homeId,
            long areaId,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        TransferStep zigbeeBind = new BoundDeviceRecorder(homeId, areaId, devIds, transferListener);
        TransferStep recorder = new RemovedDeviceRecorder(homeId, areaId, devIds, transferListener);
        //把设备添加到对应的分区
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        TransferStep deviceRemove = new GroupDeviceRemover(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        // After the bind step, GroupDeviceRemover runs before the result is reported; the caller
        // supplies the first input to BoundDeviceRecorder directly.
        zigbeeBind.setNextStep(recorder).setNextStep(deviceBind).setNextStep(deviceRemove).setNextStep(finish);
        return zigbeeBind;
    }

    public static TransferStep createDeviceChain(
            long homeId,
            long areaId,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        // Heading the chain with AddDeviceToGroupTransferDeal means the caller must start it with
        // a list of filter groups, and each group needs devices and a target group in order to be
        // bound.
        TransferStep zigbeeBind = new AddDeviceToGroupTransferDeal(homeId, areaId, devIds, transferListener);
        TransferStep recorder = new ZigbeeGroupUpdateTask(homeId, areaId, devIds, transferListener);
        //把设备添加到对应的分区
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        TransferStep deviceRemove = new GroupDeviceRemover(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        zigbeeBind.setNextStep(recorder).setNextStep(deviceBind).setNextStep(deviceRemove).setNextStep(finish);
        return zigbeeBind;
    }

    public static TransferStep createMeshGroupChain(
            long homeId,
            long areaId,
            List<String> devIds,
            DefaultDeviceTransferListener transferListener) {

        // Mirrors createGroupChain, with mesh group add and remove steps in place of
        // BoundDeviceRecorder and RemovedDeviceRecorder.
        TransferStep meshGroupBind = new MeshGroupAddTask(homeId, areaId, devIds, transferListener);
        TransferStep meshGroupRemove = new MeshGroupRemoveTask(homeId, areaId, devIds, transferListener);
        //把设备添加到对应的分区
        TransferStep deviceBind = new GroupDeviceBinder(homeId, areaId, devIds, transferListener);
        TransferStep deviceRemove = new GroupDeviceRemover(homeId, areaId, devIds, transferListener);
        //结束任务
        TransferStep finish = new ResultTransferDeal(homeId, areaId, devIds, transferListener);

        meshGroupBind.setNextStep(meshGroupRemove).setNextStep(deviceBind).setNextStep(deviceRemove).setNextStep(finish);
        return meshGroupBind;
    }
}
