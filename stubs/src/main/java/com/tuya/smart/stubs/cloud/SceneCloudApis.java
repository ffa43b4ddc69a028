/*
 * Part of the cloud stand-in (see CloudServer): the scenes (linkage rules) of 013_scenelib, kept
 * per home, with the runs that triggers start kept under "scene.run".
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SceneCloudApis implements CloudServer.Apis {
    static final String SCENES = "scene";
    public static final String RUNS = "scene.run";
    static final String BINDINGS = "scene.binding";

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
            String ruleId = request.postData.getString("ruleId");
            request.store.get(SCENES, ruleId);
            JSONObject run = new JSONObject();
            run.put("ruleId", ruleId);
            request.store.put(RUNS, String.valueOf(request.store.nextId()), run);
            return true;
        });
    }
}
