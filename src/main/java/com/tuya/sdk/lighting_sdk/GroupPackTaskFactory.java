/*
 * Builds the task chains for creating and editing a group pack. Each chain is linked by chained
 * setNextStep calls, in the listed order, and ends with FinishTransferDeal. Only the root task is
 * returned, so the caller must start it; the same transfer listener is passed to every step that
 * takes one.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.anno.GroupPackCategory;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;

import java.util.List;

public class GroupPackTaskFactory {
    public static CreateGroupPackTask buildAddTask(long homeId, long areaId, String groupName, List<String> devIds, @GroupPackCategory String category, DefaultDeviceTransferListener listener) {
        CreateGroupPackTask root = new CreateGroupPackTask(homeId, areaId, devIds, groupName, category, listener);
        // The filter step gets an empty pack id because no pack exists before the root create step
        // runs; true marks this list as devices to add.
        root.setNextStep(new FilterGroupDevicesTask(homeId, "", devIds, true, listener))
                .setNextStep(new MeshGroupAddTask(homeId, areaId, devIds, listener))
                .setNextStep(new GroupDeviceBinder(homeId, areaId, devIds, listener))
                .setNextStep(new UpdateDevicesByCloudTask(homeId, areaId, devIds, listener))
                .setNextStep(new GroupPackEditTask())
                .setNextStep(new FinishTransferDeal(listener));
        return root;
    }

    public static GetGroupPackInfoTask buildEditTask(long homeId, String groupId, List<String> addDevIds, List<String> delDevIds, DefaultDeviceTransferListener listener) {
        GetGroupPackInfoTask root = new GetGroupPackInfoTask(homeId, groupId, listener);
        // The add list (true) and the delete list (false) are filtered in two steps against the
        // existing pack; the mesh, binder, removal and cloud steps after them get -1 and null
        // instead of an area id and device ids.
        root.setNextStep(new FilterGroupDevicesTask(homeId, groupId, addDevIds, true, listener))
                .setNextStep(new FilterGroupDevicesTask(homeId, groupId, delDevIds, false, listener))
                .setNextStep(new MeshGroupAddTask(homeId, -1, null, listener))
                .setNextStep(new MeshGroupUpdateTask(homeId, -1, null, -1, listener))
                .setNextStep(new GroupDeviceBinder(homeId,-1, null, listener))
                .setNextStep(new RemoveDevicesFromGroupTask(homeId,-1, null, listener))
                .setNextStep(new UpdateDevicesByCloudTask(homeId,-1, null, listener))
                .setNextStep(new GroupPackEditTask())
                .setNextStep(new FinishTransferDeal(listener));
        return root;
    }
}
