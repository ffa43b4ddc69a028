/*
 * Part of the cloud stand-in (see CloudServer): the lighting APIs (tuya.m.cl.*) that 005_tuya
 * calls for projects (the homes of HomeDeviceApis), areas, device moves, group packs and the
 * lighting user. Areas and packs are kept in the
 * store; moving devices records a task, which runs when its result is first asked for (a room save
 * moves them at once); the lighting
 * user registers, logs in and changes its password on the accounts, sessions and codes of the user
 * APIs (UserCloudApis).
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class LightingApis implements CloudServer.Apis {
    private static final String AREAS = "cl.area";
    /** A project's area levels and validation rules, by project id; a project without any has none. */
    public static final String PROJECT_CONFIGS = "cl.project.config";
    private static final String DEVICE_AREAS = "cl.device.area";
    private static final String TASKS = "cl.task";
    private static final String PACKS = "cl.group.package";
    private static final String PACK_DEVICES = "cl.group.package.device";
    /** A lighting user's permissions ({mainAccount, resources:[{resourceCode}]}), by account id. */
    public static final String PERMISSIONS = "cl.user.permissions";
    /** The switch dp codes that stand for switch_led ({switch_led:[codes]}), under id "rules"; none: no rules. */
    public static final String DP_RULES = "cl.dp.rule";

    @Override
    public void register() {
        CloudServer.register("tuya.m.cl.area.add", request -> {
            JSONObject area = new JSONObject();
            long id = request.store.nextId();
            area.put("areaId", id);
            area.put("gid", request.gid);
            area.put("parentAreaId", request.postData.getLongValue("currentAreaId"));
            area.put("name", request.postData.getString("name"));
            area.put("roomLevel", request.postData.getIntValue("roomLevel"));
            long currentId = request.postData.getLongValue("currentAreaId");
            JSONObject current = currentId == 0 ? null : request.store.get(AREAS, String.valueOf(currentId));
            // a level above the current area's makes the new area its parent, where it stood
            if (current != null && level(request, area) < level(request, current)) {
                area.put("parentAreaId", current.getLongValue("parentAreaId"));
                current.put("parentAreaId", id);
            }
            return request.store.put(AREAS, String.valueOf(id), area);
        });
        CloudServer.register("tuya.m.cl.area.condition.single.list", request -> tree(request, area(request)));
        CloudServer.register("tuya.m.cl.area.condition.all.list", request -> {
            JSONObject answer = new JSONObject();
            answer.put("list", children(request, 0));
            return answer;
        });
        CloudServer.register("tuya.m.cl.area.list", request -> {
            List<JSONObject> areas = new ArrayList<>();
            for (JSONObject area : request.store.list(AREAS)) {
                if (area.getLongValue("gid") == request.gid && area.getLongValue("parentAreaId") == request.postData.getLongValue("areaId")) {
                    areas.add(area);
                }
            }
            return areas;
        });
        CloudServer.register("tuya.m.cl.area.update", request -> {
            area(request).put("name", request.postData.getString("name"));
            return true;
        });
        CloudServer.register("tuya.m.cl.area.delete", request -> {
            request.store.remove(AREAS, request.postData.getString("areaId"));
            return true;
        });
        CloudServer.register("tuya.m.cl.area.setting", request -> {
            JSONObject area = area(request);
            JSONObject setting = new JSONObject();
            setting.put("areaId", area.getLongValue("areaId"));
            for (String key : new String[]{"collectionStatus", "quickSwitchStatus", "currentBrightness"}) {
                if (request.postData.containsKey(key)) {
                    area.put(key, request.postData.getIntValue(key));
                    setting.put(key, request.postData.getIntValue(key));
                }
            }
            return setting;
        });
        CloudServer.register("tuya.m.cl.area.collection.list", request -> {
            List<JSONObject> areas = new ArrayList<>();
            for (JSONObject area : request.store.list(AREAS)) {
                if (area.getLongValue("gid") == request.gid && area.getIntValue("collectionStatus") == 1) {
                    areas.add(area);
                }
            }
            return areas;
        });
        CloudServer.register("tuya.m.cl.area.dp.publish", request -> {
            JSONObject area = area(request);
            JSONObject dps = area.getString("dps") == null ? new JSONObject() : JSON.parseObject(area.getString("dps"));
            dps.putAll(JSON.parseObject(request.postData.getString("dps")));
            area.put("dps", dps.toJSONString());
            return true;
        });
        CloudServer.register("tuya.m.cl.device.group.save", LightingApis::moveDevices);
        CloudServer.register("tuya.m.cl.device.relations.save", LightingApis::moveDevices);
        // devices moved at once into an area of the home; an unknown device or area is refused
        CloudServer.register("tuya.m.cl.device.room.save", request -> {
            if (area(request).getLongValue("gid") != request.gid) {
                throw new CloudException(CloudServer.NOT_EXISTS, "no area " + request.postData.getString("areaId") + " in home " + request.gid);
            }
            for (String devId : ids(request.postData.get("devIds"))) {
                request.store.get(HomeDeviceApis.DEVICE, devId);
            }
            // the call's areaId and devIds, run as a move task runs
            runTask(request, request.postData);
            return true;
        });
        CloudServer.register("tuya.m.cl.device.list", request -> {
            JSONObject answer = new JSONObject();
            JSONArray devices = devicesIn(request, request.postData.getLongValue("areaId"));
            JSONObject products = new JSONObject();
            for (int i = 0; i < devices.size(); i++) {
                String productId = devices.getJSONObject(i).getString("productId");
                JSONObject product = productId == null ? null : request.store.find(HomeDeviceApis.PRODUCT, productId);
                if (product != null) {
                    products.put(productId, product);
                }
            }
            answer.put("devices", devices);
            answer.put("productBaseInfo", products);
            return answer;
        });
        CloudServer.register("tuya.m.cl.device.mesh.filter.list", request -> {
            long areaId = request.postData.getLongValue("areaId");
            return meshFilter(request, group -> group.getLongValue("areaId") == areaId);
        });
        CloudServer.register("tuya.m.cl.area.device.summary", request -> {
            long areaId = request.postData.getLongValue("areaId");
            Map<String, JSONObject> counts = new LinkedHashMap<>();
            for (Object item : devicesIn(request, areaId)) {
                JSONObject device = (JSONObject) item;
                for (String category : new String[]{"all", device.getString("category")}) {
                    if (category == null) {
                        continue;
                    }
                    JSONObject info = counts.get(category);
                    if (info == null) {
                        info = new JSONObject();
                        info.put("category", category);
                        counts.put(category, info);
                    }
                    info.put("totalCount", info.getIntValue("totalCount") + 1);
                    info.put("offlineCount", info.getIntValue("offlineCount") + (device.getBooleanValue("isOnline") ? 0 : 1));
                }
            }
            JSONObject summary = new JSONObject();
            summary.put("areaId", areaId);
            summary.put("categoryInfos", counts.values());
            return Collections.singletonList(summary);
        });
        CloudServer.register("tuya.m.cl.area.unassigned.relation.save", request -> {
            for (String devId : ids(request.postData.get("devIds"))) {
                JSONObject relation = new JSONObject();
                relation.put("devId", devId);
                request.store.put(DEVICE_AREAS, devId, relation);
            }
            return true;
        });
        CloudServer.register("tuya.m.cl.device.task.result.get", request -> {
            JSONObject task = request.store.get(TASKS, request.postData.getString("taskId"));
            if (task.containsKey("success")) {
                return task;
            }
            runTask(request, task);
            // asked while it ran: nothing done yet
            return new JSONObject();
        });
        CloudServer.register("tuya.m.cl.project.get", request -> request.store.get(HomeDeviceApis.HOME, String.valueOf(request.gid)));
        CloudServer.register("tuya.m.cl.project.config.get", request -> {
            JSONObject config = request.store.find(PROJECT_CONFIGS, String.valueOf(request.gid));
            if (config == null) {
                config = new JSONObject();
                config.put("spaceAttributes", new JSONArray());
                config.put("validationConditions", new JSONObject());
            }
            return config;
        });

        // the lighting user logs in to the accounts of the user APIs by its login name: the
        // password's MD5 comes RSA-encrypted with the token's key (openlogin: when ifencrypt is 1)
        CloudServer.register("tuya.m.cl.user.uid.token.create", request -> UserCloudApis.token());
        CloudServer.register("tuya.m.cl.user.openlogin",
                request -> UserCloudApis.login(request, "loginName", UserCloudApis.password(request, "userSecretKey")));
        CloudServer.register("tuya.industry.base.app.create.login.token", request -> UserCloudApis.token());
        CloudServer.register("tuya.industry.base.app.admin.business.login", request -> UserCloudApis.login(request, "loginName",
                UserCloudApis.decrypt(request.postData.getString("token"), request.postData.getString("loginPassword"))));
        // a code for the name, kept with the user APIs' codes: the register, the password change
        // and the user APIs' code check and code login take it
        CloudServer.register("tuya.industry.house.app.get.code", request -> UserCloudApis.sendCode(request, "adminName"));
        CloudServer.register("tuya.m.user.register", request -> {
            UserCloudApis.useCode(request, "loginName", "code");
            return UserCloudApis.register(request, "loginName", request.postData.getString("loginPassword"));
        });
        CloudServer.register("tuya.industry.house.app.admin.user.modifypassword", request -> {
            UserCloudApis.resetPassword(request, "adminName", "code",
                    UserCloudApis.decrypt(request.postData.getString("token"), request.postData.getString("newPassword")));
            return new JSONObject();
        });
        CloudServer.register("tuya.m.cl.user.permissions", request -> {
            JSONObject permissions = request.store.find(PERMISSIONS, UserCloudApis.session(request).getString("account"));
            if (permissions == null) {
                permissions = new JSONObject();
                permissions.put("mainAccount", false);
                permissions.put("resources", new JSONArray());
            }
            return permissions;
        });

        CloudServer.register("tuya.m.cl.dp.rule.list", request -> {
            JSONObject rules = request.store.find(DP_RULES, "rules");
            return rules == null ? new JSONObject() : rules;
        });

        CloudServer.register("tuya.m.cl.group.package.add", request -> {
            area(request);
            JSONObject pack = new JSONObject();
            String id = String.valueOf(request.store.nextId());
            pack.put("groupPackageId", id);
            pack.put("areaId", request.postData.getLongValue("areaId"));
            pack.put("name", request.postData.getString("name"));
            pack.put("topCategory", request.postData.getString("topCategory"));
            return request.store.put(PACKS, id, pack);
        });
        CloudServer.register("tuya.m.cl.group.package.get", request -> pack(request));
        CloudServer.register("tuya.m.cl.group.package.update", request -> {
            pack(request).put("name", request.postData.getString("name"));
            return true;
        });
        CloudServer.register("tuya.m.cl.group.package.delete", request -> {
            request.store.remove(PACKS, request.postData.getString("groupPackageId"));
            return true;
        });
        CloudServer.register("tuya.m.cl.group.package.list", request -> {
            JSONArray list = new JSONArray();
            for (JSONObject pack : request.store.list(PACKS)) {
                if (pack.getLongValue("areaId") == request.postData.getLongValue("areaId")) {
                    list.add(pack);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("total", list.size());
            answer.put("list", list);
            return answer;
        });
        CloudServer.register("tuya.m.cl.group.package.dp.publish", request -> {
            JSONObject pack = pack(request);
            JSONObject dps = pack.getString("dps") == null ? new JSONObject() : JSON.parseObject(pack.getString("dps"));
            dps.putAll(JSON.parseObject(request.postData.getString("dps")));
            pack.put("dps", dps.toJSONString());
            return true;
        });
        CloudServer.register("tuya.m.cl.device.group.package.mesh.filter.list", request -> {
            JSONArray joined = pack(request).getJSONArray("joinedGroups");
            return meshFilter(request, group -> joined != null && joined.contains(group));
        });
        CloudServer.register("tuya.m.cl.group.package.device.list", request -> {
            String packId = pack(request).getString("groupPackageId");
            JSONArray devices = new JSONArray();
            for (JSONObject member : request.store.list(PACK_DEVICES)) {
                JSONObject device = request.store.find(HomeDeviceApis.DEVICE, member.getString("devId"));
                if (packId.equals(member.getString("groupPackageId")) && device != null) {
                    devices.add(device);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("devices", devices);
            return answer;
        });
        // the devices of the area that are not in the pack yet
        CloudServer.register("tuya.m.cl.device.group.package.join.or.no.list", request -> {
            String packId = pack(request).getString("groupPackageId");
            JSONArray devices = new JSONArray();
            for (Object device : devicesIn(request, request.postData.getLongValue("areaId"))) {
                if (request.store.find(PACK_DEVICES, packId + "/" + ((JSONObject) device).getString("devId")) == null) {
                    devices.add(device);
                }
            }
            JSONObject answer = new JSONObject();
            answer.put("devices", devices);
            return answer;
        });
        CloudServer.register("tuya.m.cl.device.group.package.save", request -> {
            JSONObject task = new JSONObject();
            task.put("groupPackageId", pack(request).getString("groupPackageId"));
            task.put("devIds", ids(request.postData.get("addDevIds")));
            task.put("deleteDevIds", ids(request.postData.get("deleteDevIds")));
            return task(request, task);
        });
    }

    /**
     * A task that moves the devices into the area (0: none; an unknown area is an error answer).
     */
    private static JSONObject moveDevices(CloudRequest request) throws CloudException {
        long areaId = request.postData.getLongValue("areaId");
        if (areaId != 0) {
            area(request);
        }
        JSONObject task = new JSONObject();
        task.put("areaId", areaId);
        task.put("devIds", ids(request.postData.get("devIds")));
        return task(request, task);
    }

    /**
     * Runs a task: each device that the cloud knows goes into its area or pack (or out of the pack),
     * and the result lists it; an unknown device is listed as failed.
     */
    private static void runTask(CloudRequest request, JSONObject task) throws CloudException {
        JSONArray success = new JSONArray();
        JSONArray failed = new JSONArray();
        String packId = task.getString("groupPackageId");
        for (String devId : ids(task.get("devIds"))) {
            if (request.store.find(HomeDeviceApis.DEVICE, devId) == null) {
                failed.add(devId);
                continue;
            }
            JSONObject relation = new JSONObject();
            relation.put("devId", devId);
            if (packId == null) {
                relation.put("areaId", task.getLongValue("areaId"));
                request.store.put(DEVICE_AREAS, devId, relation);
            } else {
                relation.put("groupPackageId", packId);
                request.store.put(PACK_DEVICES, packId + "/" + devId, relation);
            }
            JSONObject moved = new JSONObject();
            moved.put("devId", devId);
            success.add(moved);
        }
        for (String devId : ids(task.get("deleteDevIds"))) {
            if (request.store.find(PACK_DEVICES, packId + "/" + devId) != null) {
                request.store.remove(PACK_DEVICES, packId + "/" + devId);
            }
        }
        task.put("success", success);
        task.put("failed", failed);
    }

    /**
     * The devices moved into the area, as the device APIs keep them, with their area.
     */
    private static JSONArray devicesIn(CloudRequest request, long areaId) {
        JSONArray devices = new JSONArray();
        for (JSONObject relation : request.store.list(DEVICE_AREAS)) {
            JSONObject device = request.store.find(HomeDeviceApis.DEVICE, relation.getString("devId"));
            if (relation.getLongValue("areaId") == areaId && device != null) {
                JSONObject copy = device.clone();
                copy.put("areaId", areaId);
                devices.add(copy);
            }
        }
        return devices;
    }

    /**
     * The devices (devIds) that sit on a mesh, one filter group per mesh: the target's group on that
     * mesh (none yet: null) and the devices with the groups they are in. The cloud moves the others.
     */
    private static JSONArray meshFilter(CloudRequest request, Predicate<JSONObject> target) {
        Map<String, JSONObject> filters = new LinkedHashMap<>();
        List<JSONObject> groups = request.store.list(HomeDeviceApis.GROUP);
        for (String devId : ids(request.postData.get("devIds"))) {
            JSONObject device = request.store.find(HomeDeviceApis.DEVICE, devId);
            String meshId = device == null ? null : device.getString("meshId");
            if (meshId == null) {
                continue;
            }
            JSONObject filter = filters.get(meshId);
            if (filter == null) {
                filter = new JSONObject();
                filter.put("devices", new JSONArray());
                for (JSONObject group : groups) {
                    if (meshId.equals(group.getString("meshId")) && target.test(group)) {
                        filter.put("canBeAddedGroup", group);
                    }
                }
                filters.put(meshId, filter);
            }
            JSONArray joined = new JSONArray();
            for (JSONObject group : groups) {
                if (ids(group.get("devIds")).contains(devId)) {
                    joined.add(group);
                }
            }
            JSONObject member = new JSONObject();
            member.put("devId", devId);
            member.put("meshId", meshId);
            member.put("joinedGroups", joined);
            filter.getJSONArray("devices").add(member);
        }
        return new JSONArray(new ArrayList<Object>(filters.values()));
    }

    private static JSONObject area(CloudRequest request) throws CloudException {
        return request.store.get(AREAS, request.postData.getString("areaId"));
    }

    private static JSONObject pack(CloudRequest request) throws CloudException {
        return request.store.get(PACKS, request.postData.getString("groupPackageId"));
    }

    private static JSONArray children(CloudRequest request, long parentId) {
        JSONArray list = new JSONArray();
        for (JSONObject area : request.store.list(AREAS)) {
            if (area.getLongValue("gid") == request.gid && area.getLongValue("parentAreaId") == parentId) {
                list.add(tree(request, area));
            }
        }
        return list;
    }

    /**
     * A copy of the area with its sub-areas.
     */
    private static JSONObject tree(CloudRequest request, JSONObject area) {
        JSONObject copy = area.clone();
        copy.put("areas", children(request, area.getLongValue("areaId")));
        return copy;
    }

    /**
     * Where the area's level stands in its project's levels (-1: none there), parents first.
     */
    private static int level(CloudRequest request, JSONObject area) {
        JSONObject config = request.store.find(PROJECT_CONFIGS, String.valueOf(request.gid));
        JSONArray levels = config == null ? new JSONArray() : config.getJSONArray("spaceAttributes");
        for (int i = 0; i < levels.size(); i++) {
            if (levels.getJSONObject(i).getIntValue("id") == area.getIntValue("roomLevel")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Device ids sent as a JSON array or as the text of one.
     */
    private static List<String> ids(Object value) {
        List<String> ids = new ArrayList<>();
        if (value instanceof String) {
            value = JSON.parseArray((String) value);
        }
        if (value instanceof List) {
            for (Object id : (List<?>) value) {
                ids.add(String.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * Files the task, to run when its result is first asked for.
     */
    private static JSONObject task(CloudRequest request, JSONObject task) {
        String taskId = String.valueOf(request.store.nextId());
        request.store.put(TASKS, taskId, task);
        JSONObject answer = new JSONObject();
        answer.put("taskId", taskId);
        answer.put("expiredSeconds", 30);
        return answer;
    }
}
