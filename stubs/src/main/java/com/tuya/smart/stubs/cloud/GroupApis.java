/*
 * Part of the cloud stand-in (see CloudServer): the groups of 005_tuya's GroupModel, kept with the
 * homes' groups (HomeDeviceApis' "group" collection, each with its homeId and devIds): create, the
 * group's devices added or removed, the group and the devices of a group.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupApis implements CloudServer.Apis {

    @Override
    public void register() {
        CloudServer.register("tuya.m.group.add", request -> {
            request.store.get(HomeDeviceApis.HOME, String.valueOf(request.gid));
            JSONObject group = new JSONObject();
            long groupId = request.store.nextId();
            group.put("id", groupId);
            group.put("homeId", request.gid);
            for (String key : new String[]{"name", "productId", "groupType", "areaId"}) {
                group.put(key, request.postData.get(key));
            }
            group.put("devIds", new JSONArray());
            edit(request, group, true);
            return request.store.put(HomeDeviceApis.GROUP, String.valueOf(groupId), group);
        });
        CloudServer.register("tuya.m.group.device.edit", request -> {
            edit(request, group(request), request.postData.getBooleanValue("add"));
            return true;
        });
        CloudServer.register("tuya.m.group.get", GroupApis::group);
        CloudServer.register("tuya.m.group.device.list", request -> {
            JSONArray devices = new JSONArray();
            for (Object devId : group(request).getJSONArray("devIds")) {
                devices.add(request.store.get(HomeDeviceApis.DEVICE, (String) devId));
            }
            JSONObject answer = new JSONObject();
            answer.put("devices", devices);
            return answer;
        });
    }

    private static JSONObject group(CloudRequest request) throws CloudException {
        return request.store.get(HomeDeviceApis.GROUP, request.postData.getString("groupId"));
    }

    /**
     * Adds the call's devices (each a device of the group's home) to the group, or removes them.
     */
    private static void edit(CloudRequest request, JSONObject group, boolean add) throws CloudException {
        Set<String> devIds = new LinkedHashSet<>(group.getJSONArray("devIds").toJavaList(String.class));
        List<String> edited = request.postData.getJSONArray("devIds").toJavaList(String.class);
        for (String devId : edited) {
            if (add && request.store.get(HomeDeviceApis.DEVICE, devId).getLongValue("homeId") != group.getLongValue("homeId")) {
                throw new CloudException(CloudServer.NOT_EXISTS, "no device " + devId + " in home " + group.getLongValue("homeId"));
            }
        }
        if (add) {
            devIds.addAll(edited);
        } else {
            devIds.removeAll(edited);
        }
        group.put("devIds", new JSONArray(new ArrayList<Object>(devIds)));
        group.put("deviceNum", devIds.size());
    }
}
