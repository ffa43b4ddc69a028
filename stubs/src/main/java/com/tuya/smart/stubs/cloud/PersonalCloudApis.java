/*
 * Part of the cloud stand-in (see CloudServer): the personal center of 012_sdk: device sharing,
 * the message center with do-not-disturb, and feedback conversations. Each user's data is kept
 * under the session's account.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersonalCloudApis implements CloudServer.Apis {
    static final String SHARES = "share.relation";
    /**
     * Messages of the message center, kept under "owner/id" with the owner's account id in
     * "owner"; the cloud's own services put them there.
     */
    public static final String MESSAGES = "msg";
    static final String DND = "msg.nodisturb";
    static final String FEEDBACK = "feedback.msg";

    @Override
    public void register() {
        CloudServer.register("tuya.m.share.add", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            long relationId = request.store.nextId();
            JSONObject relation = new JSONObject();
            relation.put("id", relationId);
            relation.put("owner", owner);
            relation.put("homeId", request.postData.getLongValue("homeId"));
            relation.put("username", request.postData.getString("userAccount"));
            relation.put("name", request.postData.getString("userAccount"));
            relation.put("devIds", request.postData.getJSONArray("devIds"));
            request.store.put(SHARES, String.valueOf(relationId), relation);
            JSONObject result = new JSONObject();
            result.put("relationId", relationId);
            result.put("receiverName", relation.getString("name"));
            return result;
        });
        CloudServer.register("tuya.m.share.dev.user.list", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            String devId = request.postData.getString("devId");
            List<JSONObject> users = new ArrayList<>();
            for (JSONObject relation : request.store.list(SHARES)) {
                JSONArray devIds = relation.getJSONArray("devIds");
                if (owner.equals(relation.getString("owner")) && devIds != null && devIds.contains(devId)) {
                    users.add(relation);
                }
            }
            return users;
        });
        CloudServer.register("tuya.m.share.user.list", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            List<JSONObject> users = new ArrayList<>();
            for (JSONObject relation : request.store.list(SHARES)) {
                if (owner.equals(relation.getString("owner"))
                        && relation.getLongValue("homeId") == request.postData.getLongValue("homeId")) {
                    users.add(relation);
                }
            }
            return users;
        });
        CloudServer.register("tuya.m.share.remove", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            String id = request.postData.getString("relationId");
            if (!owner.equals(request.store.get(SHARES, id).getString("owner"))) {
                throw new CloudException(CloudServer.NOT_EXISTS, "no share " + id);
            }
            request.store.remove(SHARES, id);
            return true;
        });
        CloudServer.register("tuya.m.msg.list", request -> messages(request));
        CloudServer.register("tuya.m.msg.new", request -> {
            JSONObject hasNew = new JSONObject();
            hasNew.put("alarm", !messages(request).isEmpty());
            return hasNew;
        });
        CloudServer.register("tuya.m.msg.remove", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            int msgType = request.postData.getIntValue("msgType");
            String ids = request.postData.getString("ids");
            for (String id : ids == null ? new ArrayList<String>() : Arrays.asList(ids.split(","))) {
                JSONObject message = request.store.get(MESSAGES, owner + "/" + id);
                if (message.getIntValue("msgType") == msgType) {
                    request.store.remove(MESSAGES, owner + "/" + id);
                }
            }
            return true;
        });
        CloudServer.register("tuya.m.device.alarm.nodisturb.setting", request -> {
            JSONObject setting = new JSONObject();
            setting.put("open", request.postData.getBooleanValue("open"));
            request.store.put(DND, UserCloudApis.account(request).getString("id"), setting);
            return true;
        });
        CloudServer.register("tuya.m.device.alarm.nodisturb.status", request -> {
            JSONObject setting = request.store.find(DND, UserCloudApis.account(request).getString("id"));
            return setting != null && setting.getBooleanValue("open");
        });
        CloudServer.register("tuya.m.feedback.submit", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            long id = request.store.nextId();
            JSONObject message = new JSONObject();
            message.put("id", id);
            message.put("owner", owner);
            message.put("hdId", request.postData.getString("hdId"));
            message.put("hdType", request.postData.getIntValue("hdType"));
            message.put("content", request.postData.getString("content"));
            message.put("contact", request.postData.getString("contact"));
            message.put("ctime", (int) (System.currentTimeMillis() / 1000));
            message.put("type", 0);
            request.store.put(FEEDBACK, String.valueOf(id), message);
            return message;
        });
        CloudServer.register("tuya.m.feedback.list", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            Map<String, JSONObject> conversations = new LinkedHashMap<>();
            for (JSONObject message : request.store.list(FEEDBACK)) {
                if (owner.equals(message.getString("owner"))) {
                    conversations.put(message.getString("hdId") + "/" + message.getIntValue("hdType"), message);
                }
            }
            return new ArrayList<>(conversations.values());
        });
        CloudServer.register("tuya.m.feedback.msg.list", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            int lastTime = request.postData.getIntValue("lastTime");
            int lastSeen = lastTime;
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject message : request.store.list(FEEDBACK)) {
                if (owner.equals(message.getString("owner"))
                        && message.getString("hdId").equals(request.postData.getString("hdId"))
                        && message.getIntValue("hdType") == request.postData.getIntValue("hdType")
                        && message.getIntValue("ctime") >= lastTime
                        && list.size() < request.postData.getIntValue("pageSize")) {
                    list.add(message);
                    lastSeen = Math.max(lastSeen, message.getIntValue("ctime"));
                }
            }
            JSONObject result = new JSONObject();
            result.put("list", list);
            result.put("lastTime", lastSeen);
            return result;
        });
    }

    private static List<JSONObject> messages(CloudRequest request) throws CloudException {
        String owner = UserCloudApis.account(request).getString("id");
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : request.store.list(MESSAGES)) {
            if (owner.equals(message.getString("owner"))) {
                messages.add(message);
            }
        }
        return messages;
    }
}
