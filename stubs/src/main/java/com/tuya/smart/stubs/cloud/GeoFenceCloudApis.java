/*
 * Part of the cloud stand-in (see CloudServer): the geofences of 009_geofence. Fences are the
 * geofence conditions of the user's scenes, kept under "fence" by fence id (the cloud's scene
 * service puts them there); reported transitions are kept under "fence.report".
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONObject;

public class GeoFenceCloudApis implements CloudServer.Apis {
    public static final String FENCES = "fence";
    public static final String REPORTS = "fence.report";

    @Override
    public void register() {
        CloudServer.register("tuya.m.linkage.fence.query", request -> {
            UserCloudApis.session(request);
            return request.store.list(FENCES);
        });
        CloudServer.register("tuya.m.linkage.pass.fence.report", request -> {
            UserCloudApis.session(request);
            String fenceId = request.postData.getString("fenceId");
            request.store.get(FENCES, fenceId);
            JSONObject report = new JSONObject();
            report.put("fenceId", fenceId);
            report.put("action", request.postData.getString("action"));
            request.store.put(REPORTS, String.valueOf(request.store.nextId()), report);
            return true;
        });
    }
}
