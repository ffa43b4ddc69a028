/*
 * Part of the cloud stand-in (see CloudServer): the scenes (linkage rules) of 013_scenelib, kept
 * per home in the order that a sort sends, and the scene group ids allocated per gateway. A trigger
 * runs a scene: each of its device actions ("actions": [{devId, dps}]; 013's scene bean carries
 * none, so whoever runs the stand-in puts them on the scene) goes to its device as
 * tuya.m.device.dp.publish sends it, and the run is logged with the actions as its details and the
 * devices that they reached as its devIds.
 * Whoever runs the stand-in puts the weather cities (by cityId, each with countryCode, lon and lat),
 * the conditions (all of a home by its id; the environment ones by any key) and the scene logs (by
 * eventId, each with gid, time, devId and its details) in the store.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SceneCloudApis implements CloudServer.Apis {
    public static final String SCENES = "scene";
    static final String BINDINGS = "scene.binding";
    static final String SCENE_IDS = "scene.group.id";
    public static final String CITIES = "weather.city";
    public static final String CONDITIONS = "scene.condition.all";
    public static final String ENV_CONDITIONS = "scene.condition.env";
    public static final String LOGS = "scene.log";

    @Override
    public void register() {
        CloudServer.register("tuya.m.cl.linkage.create", request -> {
            UserCloudApis.session(request);
            Object expr = request.postData.get("ruleExpr");
            JSONObject scene = expr instanceof JSONObject ? (JSONObject) expr : JSON.parseObject(String.valueOf(expr));
            scene.put("id", "r" + request.store.nextId());
            scene.put("gid", request.gid);
            return request.store.put(SCENES, scene.getString("id"), scene);
        });
        CloudServer.register("tuya.m.cl.linkage.list", request -> {
            UserCloudApis.session(request);
            List<JSONObject> scenes = new ArrayList<>();
            for (JSONObject scene : request.store.list(SCENES)) {
                if (scene.getLongValue("gid") == request.gid) {
                    scenes.add(scene);
                }
            }
            return scenes;
        });
        CloudServer.register("tuya.m.linkage.rule.sort", request -> {
            List<JSONObject> sorted = new ArrayList<>();
            for (String id : request.postData.getJSONArray("sortedRuleIds").toJavaList(String.class)) {
                JSONObject scene = request.store.get(SCENES, id);
                if (scene.getLongValue("gid") != request.gid) {
                    throw new CloudException(CloudServer.NOT_EXISTS, "no scene " + id + " in home " + request.gid);
                }
                sorted.add(scene);
            }
            // the store lists in the order put: the sorted scenes go last, in the order sent
            for (JSONObject scene : sorted) {
                request.store.remove(SCENES, scene.getString("id"));
                request.store.put(SCENES, scene.getString("id"), scene);
            }
            return true;
        });
        CloudServer.register("tuya.m.cl.linkage.change", request -> {
            request.store.get(SCENES, request.postData.getString("ruleId")).put("enabled", request.postData.getBooleanValue("enabled"));
            return true;
        });
        CloudServer.register("tuya.m.linkage.rule.enable", request -> {
            JSONObject scene = request.store.get(SCENES, request.postData.getString("ruleId"));
            scene.put("enabled", true);
            scene.put("enableTime", request.postData.getIntValue("time"));
            return true;
        });
        // a scene group id for each gateway, the next free one of that gateway
        CloudServer.register("tuya.m.device.scene.group.alloc", request -> {
            List<JSONObject> allocated = new ArrayList<>();
            for (String gwId : request.postData.getJSONArray("gwIds").toJavaList(String.class)) {
                request.store.get(HomeDeviceApis.DEVICE, gwId);
                int sceneId = 1;
                while (request.store.find(SCENE_IDS, gwId + "/" + sceneId) != null) {
                    sceneId++;
                }
                JSONObject id = new JSONObject();
                id.put("gwId", gwId);
                id.put("sceneId", sceneId);
                allocated.add(request.store.put(SCENE_IDS, gwId + "/" + sceneId, id));
            }
            return allocated;
        });
        CloudServer.register("tuya.p.weather.city.info.id", request -> request.store.get(CITIES, request.postData.getString("cityId")));
        CloudServer.register("tuya.p.weather.city.info.list", request -> {
            UserCloudApis.session(request);
            List<JSONObject> cities = new ArrayList<>();
            for (JSONObject city : request.store.list(CITIES)) {
                if (city.getString("countryCode").equals(request.postData.getString("countryCode"))) {
                    cities.add(city);
                }
            }
            return cities;
        });
        // the city nearest to the position
        CloudServer.register("tuya.p.weather.city.info.position", request -> {
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (JSONObject city : request.store.list(CITIES)) {
                double lon = city.getDoubleValue("lon") - request.postData.getDoubleValue("lon");
                double lat = city.getDoubleValue("lat") - request.postData.getDoubleValue("lat");
                if (lon * lon + lat * lat < best) {
                    best = lon * lon + lat * lat;
                    nearest = city;
                }
            }
            if (nearest == null) {
                throw new CloudException(CloudServer.NOT_EXISTS, "no city");
            }
            return nearest;
        });
        CloudServer.register("tuya.m.linkage.condition.all", request -> {
            UserCloudApis.session(request);
            return request.store.get(CONDITIONS, String.valueOf(request.gid));
        });
        CloudServer.register("tuya.m.linkage.condition.env", request -> {
            UserCloudApis.session(request);
            return request.store.list(ENV_CONDITIONS);
        });
        CloudServer.register("tuya.m.linkage.log.info.query", request -> logs(request, null));
        CloudServer.register("tuya.m.linkage.log.info.dev.query", request -> logs(request, request.postData.getString("devId")));
        CloudServer.register("tuya.m.linkage.log.detail.query", request -> {
            UserCloudApis.session(request);
            JSONObject log = request.store.get(LOGS, request.postData.getString("eventId"));
            if (log.getLongValue("gid") != request.gid) {
                throw new CloudException(CloudServer.NOT_EXISTS, "no log " + log.getString("eventId") + " in home " + request.gid);
            }
            return log.getJSONArray("details");
        });
        CloudServer.register("tuya.m.cl.linkage.get", request -> {
            UserCloudApis.session(request);
            return request.store.get(SCENES, request.postData.getString("ruleId"));
        });
        CloudServer.register("tuya.m.cl.linkage.update", request -> {
            UserCloudApis.session(request);
            String id = request.postData.getString("id");
            JSONObject scene = request.store.get(SCENES, id);
            scene.putAll(JSON.parseObject(request.postData.getString("ruleExpr")));
            scene.put("id", id);
            return scene;
        });
        CloudServer.register("tuya.m.cl.linkage.remove", request -> {
            UserCloudApis.session(request);
            request.store.remove(SCENES, request.postData.getString("ruleId"));
            return true;
        });
        // local scene bindings of a device's data points
        CloudServer.register("tuya.m.linkage.rule.bind.save", request -> {
            UserCloudApis.session(request);
            JSONObject binding = new JSONObject(request.postData);
            request.store.put(BINDINGS, binding.getString("devId") + "/" + binding.getLongValue("dpId"), binding);
            return true;
        });
        CloudServer.register("tuya.m.linkage.rule.bind.remove", request -> {
            UserCloudApis.session(request);
            request.store.remove(BINDINGS, request.postData.getString("devId") + "/" + request.postData.getLongValue("dpId"));
            return true;
        });
        CloudServer.register("tuya.m.linkage.rule.bind.query", request -> {
            UserCloudApis.session(request);
            List<JSONObject> bindings = new ArrayList<>();
            for (JSONObject binding : request.store.list(BINDINGS)) {
                if (binding.getString("devId").equals(request.postData.getString("devId"))) {
                    bindings.add(binding);
                }
            }
            return bindings;
        });
        CloudServer.register("tuya.m.cl.linkage.trigger", request -> {
            UserCloudApis.session(request);
            JSONObject scene = request.store.get(SCENES, request.postData.getString("ruleId"));
            JSONArray actions = scene.containsKey("actions") ? scene.getJSONArray("actions") : new JSONArray();
            JSONArray devIds = new JSONArray();
            for (Object action : actions) {
                HomeDeviceApis.publish(request.store, (JSONObject) action);
                devIds.add(((JSONObject) action).getString("devId"));
            }
            JSONObject log = new JSONObject();
            log.put("eventId", String.valueOf(request.store.nextId()));
            log.put("gid", scene.getLongValue("gid"));
            log.put("time", System.currentTimeMillis());
            log.put("ruleId", scene.getString("id"));
            log.put("details", actions);
            log.put("devIds", devIds);
            request.store.put(LOGS, log.getString("eventId"), log);
            return true;
        });
    }

    /**
     * One page of the home's logs (of one device, and the runs that reached it, when devId is given) in
     * the time window, newest first, after the record lastId when the call continues a page.
     */
    private static JSONObject logs(CloudRequest request, String devId) throws CloudException {
        UserCloudApis.session(request);
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject log : request.store.list(LOGS)) {
            long time = log.getLongValue("time");
            if (log.getLongValue("gid") == request.gid && (devId == null || devId.equals(log.getString("devId"))
                    || log.containsKey("devIds") && log.getJSONArray("devIds").contains(devId))
                    && time >= request.postData.getLongValue("startTime") && time <= request.postData.getLongValue("endTime")) {
                logs.add(log);
            }
        }
        logs.sort((a, b) -> Long.compare(b.getLongValue("time"), a.getLongValue("time")));
        String lastId = request.postData.getString("lastId");
        int from = 0;
        for (int i = 0; lastId != null && i < logs.size(); i++) {
            if (lastId.equals(logs.get(i).getString("eventId"))) {
                from = i + 1;
            }
        }
        JSONObject page = new JSONObject();
        page.put("datas", logs.subList(from, Math.min(logs.size(), from + request.postData.getIntValue("size"))));
        page.put("totalCount", logs.size());
        return page;
    }
}
