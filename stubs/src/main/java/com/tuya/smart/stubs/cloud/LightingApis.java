/*
 * Part of the cloud stand-in (see CloudServer): the lighting APIs (tuya.m.cl.*) that 005_tuya
 * calls for areas, device moves and group packs. Areas and packs are kept in the store; moving
 * devices records a task whose result lists the moved devices.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
    /** The sessions that the user APIs keep, by sid; each names its account. */
    private static final String USER_SESSIONS = "user.session";
    private static final String SESSION_INVALID = "USER_SESSION_INVALID";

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
            return request.store.put(AREAS, String.valueOf(id), area);
        });
        CloudServer.register("tuya.m.cl.area.condition.single.list", request -> area(request));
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
            for (String key : new String[]{"collectionStatus", "quickSwitchStatus", "currentBrightness"}) {
                if (request.postData.containsKey(key)) {
                    area.put(key, request.postData.getIntValue(key));
                }
            }
            return area;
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
        CloudServer.register("tuya.m.cl.area.unassigned.relation.save", request -> {
            for (String devId : ids(request.postData.get("devIds"))) {
                request.store.put(DEVICE_AREAS, devId, new JSONObject());
            }
            return true;
        });
        CloudServer.register("tuya.m.cl.device.task.result.get", request -> request.store.get(TASKS, request.postData.getString("taskId")));
        CloudServer.register("tuya.m.cl.project.config.get", request -> {
            JSONObject config = request.store.find(PROJECT_CONFIGS, String.valueOf(request.gid));
            if (config == null) {
                config = new JSONObject();
                config.put("spaceAttributes", new JSONArray());
                config.put("validationConditions", new JSONObject());
            }
            return config;
        });

        CloudServer.register("tuya.m.cl.user.permissions", request -> {
            JSONObject session = request.sid == null ? null : request.store.find(USER_SESSIONS, request.sid);
            if (session == null) {
                throw new CloudException(SESSION_INVALID, "session invalid");
            }
            JSONObject permissions = request.store.find(PERMISSIONS, session.getString("account"));
            if (permissions == null) {
                permissions = new JSONObject();
                permissions.put("mainAccount", false);
                permissions.put("resources", new JSONArray());
            }
            return permissions;
        });

        CloudServer.register("tuya.m.cl.group.package.add", request -> {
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
        CloudServer.register("tuya.m.cl.device.group.package.mesh.filter.list", request -> new JSONArray());
        CloudServer.register("tuya.m.cl.device.group.package.save", request -> {
            String packId = pack(request).getString("groupPackageId");
            JSONArray success = new JSONArray();
            for (String devId : ids(request.postData.get("addDevIds"))) {
                JSONObject member = new JSONObject();
                member.put("groupPackageId", packId);
                request.store.put(PACK_DEVICES, packId + "/" + devId, member);
                JSONObject added = new JSONObject();
                added.put("devId", devId);
                success.add(added);
            }
            for (String devId : ids(request.postData.get("deleteDevIds"))) {
                if (request.store.find(PACK_DEVICES, packId + "/" + devId) != null) {
                    request.store.remove(PACK_DEVICES, packId + "/" + devId);
                }
            }
            return task(request, success);
        });
    }

    /**
     * Puts the devices into the area (0: none; an unknown area is an error answer) and answers with a finished task that lists them.
     */
    private static JSONObject moveDevices(CloudRequest request) throws CloudException {
        long areaId = request.postData.getLongValue("areaId");
        if (areaId != 0) {
            area(request);
        }
        JSONArray success = new JSONArray();
        for (String devId : ids(request.postData.get("devIds"))) {
            JSONObject relation = new JSONObject();
            relation.put("areaId", areaId);
            request.store.put(DEVICE_AREAS, devId, relation);
            JSONObject moved = new JSONObject();
            moved.put("devId", devId);
            success.add(moved);
        }
        return task(request, success);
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
                JSONObject copy = new JSONObject(area);
                copy.put("areas", children(request, area.getLongValue("areaId")));
                list.add(copy);
            }
        }
        return list;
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
     * A finished task: its result lists the devices that succeeded.
     */
    private static JSONObject task(CloudRequest request, JSONArray success) {
        String taskId = String.valueOf(request.store.nextId());
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("failed", new JSONArray());
        request.store.put(TASKS, taskId, result);
        JSONObject answer = new JSONObject();
        answer.put("taskId", taskId);
        answer.put("expiredSeconds", 30);
        return answer;
    }
}
