/*
 * Part of the cloud stand-in (see CloudServer): the lighting APIs (tuya.m.cl.*) that 005_tuya
 * calls for projects (the homes of HomeDeviceApis), areas, device moves, group packs and the
 * lighting user. Areas and packs are kept in the
 * store; moving devices records a task whose result lists the moved devices; the lighting user logs
 * in to the accounts and sessions of the user APIs (UserCloudApis).
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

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
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Private keys of the login tokens handed out; a token serves one login. */
    private static final Map<String, PrivateKey> TOKENS = new ConcurrentHashMap<>();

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
        CloudServer.register("tuya.m.cl.device.list", request -> {
            JSONObject answer = new JSONObject();
            answer.put("devices", devicesIn(request, request.postData.getLongValue("areaId")));
            return answer;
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
        CloudServer.register("tuya.m.cl.device.task.result.get", request -> request.store.get(TASKS, request.postData.getString("taskId")));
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

        CloudServer.register("tuya.m.cl.user.uid.token.create", request -> UserCloudApis.token(TOKENS));
        CloudServer.register("tuya.m.cl.user.openlogin", LightingApis::openLogin);
        CloudServer.register("tuya.m.cl.user.permissions", request -> {
            JSONObject permissions = request.store.find(PERMISSIONS, UserCloudApis.session(request).getString("account"));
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
            relation.put("devId", devId);
            relation.put("areaId", areaId);
            request.store.put(DEVICE_AREAS, devId, relation);
            JSONObject moved = new JSONObject();
            moved.put("devId", devId);
            success.add(moved);
        }
        return task(request, success);
    }

    /**
     * Logs an account of the user APIs in by its login name: the password's MD5 comes RSA-encrypted
     * with the token's key, as the user APIs' logins take it.
     */
    private static JSONObject openLogin(CloudRequest request) throws CloudException {
        String id = request.postData.getString("countryCode") + "/" + request.postData.getString("loginName");
        JSONObject account = request.store.find(UserCloudApis.ACCOUNTS, id);
        PrivateKey key = TOKENS.remove(String.valueOf(request.postData.getString("token")));
        if (key == null) {
            throw new CloudException(UserCloudApis.TOKEN_INVALID, "token invalid");
        }
        if (account == null) {
            throw new CloudException(UserCloudApis.USER_NOT_EXISTS, "no such account");
        }
        String passwd = request.postData.getString("userSecretKey");
        try {
            if (request.postData.getIntValue("ifencrypt") == 1) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                passwd = new String(cipher.doFinal(Base64.getDecoder().decode(passwd)), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            passwd = null;
        }
        if (!account.getString("passwd").equals(passwd)) {
            throw new CloudException(UserCloudApis.USER_PASSWD_WRONG, "wrong password");
        }
        String sid = "s" + new BigInteger(64, RANDOM).toString(16) + request.store.nextId();
        JSONObject session = new JSONObject();
        session.put("sid", sid);
        session.put("account", id);
        request.store.put(UserCloudApis.SESSIONS, sid, session);
        JSONObject user = new JSONObject();
        user.put("uid", account.getString("uid"));
        user.put("phoneCode", account.getString("phoneCode"));
        user.put("email", account.getString("email"));
        user.put("nickName", account.getString("nickname"));
        user.put("sid", sid);
        return user;
    }

    /**
     * The devices moved into the area, as the device APIs keep them.
     */
    private static JSONArray devicesIn(CloudRequest request, long areaId) {
        JSONArray devices = new JSONArray();
        for (JSONObject relation : request.store.list(DEVICE_AREAS)) {
            if (relation.getLongValue("areaId") == areaId && relation.containsKey("devId")) {
                JSONObject device = request.store.find(HomeDeviceApis.DEVICE, relation.getString("devId"));
                devices.add(device != null ? device : relation);
            }
        }
        return devices;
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
