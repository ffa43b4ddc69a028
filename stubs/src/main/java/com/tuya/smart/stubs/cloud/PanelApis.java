/*
 * Part of the cloud stand-in (see CloudServer): the panel packages, language packages, linkage
 * timers (a task's timers carry its name as their category) and device time zones (kept on the
 * device) that 001_com calls (GwUpdateBussiness, OldAlarmBussiness, GroupAlarmBusiness,
 * TimerBusiness, and the timer manager of the timers by task). Nothing in the SDK uploads a panel
 * or language package, so the store holds what the one who runs the stand-in puts there: an item
 * per ui id in "ui.package" ({content: download address, fileSize, fileMd5}) and an item per
 * product id in "i18n".
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PanelApis implements CloudServer.Apis {
    public static final String UI_PACKAGE = "ui.package";
    public static final String I18N = "i18n";
    private static final String TIMERS = "linkage.timer";

    @Override
    public void register() {
        CloudServer.register("s.m.ui.upgrade", request -> request.store.get(UI_PACKAGE, request.postData.getString("uiId")));
        CloudServer.register("tuya.m.i18n.get", request -> request.store.get(I18N, request.postData.getString("productId")));
        CloudServer.register("tuya.m.device.timezone.update", request -> {
            request.store.get(HomeDeviceApis.DEVICE, request.postData.getString("devId"))
                    .put("timezoneId", request.postData.getString("timezoneId"));
            return true;
        });
        CloudServer.register("s.m.linkage.timer.add.v2", request -> {
            long id = request.store.nextId();
            JSONObject timer = new JSONObject();
            timer.put("id", id);
            timer.put("bizId", request.postData.getString("bizId"));
            timer.put("type", request.postData.getString("type"));
            timer.put("category", request.postData.getString("category"));
            write(timer, request.postData);
            request.store.put(TIMERS, String.valueOf(id), timer);
            return id;
        });
        CloudServer.register("s.m.linkage.timer.update.v2", request -> {
            write(request.store.get(TIMERS, request.postData.getString("id")), request.postData);
            return true;
        });
        CloudServer.register("s.m.linkage.timer.status", request -> {
            request.store.get(TIMERS, request.postData.getString("id")).put("status", request.postData.getIntValue("status"));
            return true;
        });
        CloudServer.register("s.m.linkage.timer.remove", request -> {
            request.store.remove(TIMERS, request.postData.getString("id"));
            return true;
        });
        CloudServer.register("s.m.linkage.timer.get.v2", request -> {
            List<JSONObject> timers = new ArrayList<>();
            String category = request.postData.getString("category");
            for (JSONObject timer : request.store.list(TIMERS)) {
                if (timer.getString("bizId").equals(request.postData.getString("bizId"))
                        && timer.getString("type").equals(request.postData.getString("type"))
                        && (category == null || category.equals(timer.getString("category")))) {
                    timers.add(timer);
                }
            }
            timers.sort((a, b) -> Long.compare(a.getLongValue("id"), b.getLongValue("id")));
            return timers;
        });
    }

    /**
     * Keeps a timer's time, loops, status and time zone, and as its value the dps of its instruct.
     */
    private static void write(JSONObject timer, JSONObject postData) {
        timer.put("time", postData.getString("time"));
        timer.put("loops", postData.getString("loops"));
        timer.put("status", postData.getIntValue("status"));
        timer.put("timeZone", postData.getString("timeZone"));
        JSONObject instruct = JSON.parseObject(postData.getString("instruct"));
        timer.put("value", JSON.toJSONString(instruct.get("dps")));
    }
}
