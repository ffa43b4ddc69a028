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

/**
 * Registers the cloud calls for device sharing, the message center, do-not-disturb and feedback,
 * each working on items of the request's store. Share relations hold both the owner's and the
 * receiver's account ids, so the owner's lists and removal look at "owner" while the received
 * lists and removal look at "receiver"; a relation that belongs to neither answers NOT_EXISTS.
 * Message deletion looks up every id before it removes any. The feedback list keeps, in store
 * order, the last message of each hdId and hdType pair as that conversation's entry.
 */
public class PersonalCloudApis implements CloudServer.Apis {
    static final String SHARES = "share.relation";
    /**
     * Messages of the message center, kept under "owner/id" with the owner's account id in
     * "owner" (and the time in ms in "time"); the cloud's own services put them there.
     */
    public static final String MESSAGES = "msg";
    static final String DND = "msg.nodisturb";
    static final String DND_SCHEDULES = "msg.nodisturb.schedule";
    static final String FEEDBACK = "feedback.msg";
    /** The feedback types ({type, name}) to choose from; put there by whoever runs the stand-in. */
    public static final String FEEDBACK_TYPES = "feedback.type";

    @Override
    public void register() {
        CloudServer.register("tuya.m.share.add", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            String receiver = UserCloudApis.accountId(request, "userAccount");
            if (request.store.find(UserCloudApis.ACCOUNTS, receiver) == null) {
                throw new CloudException(UserCloudApis.USER_NOT_EXISTS, "no such account");
            }
            long relationId = request.store.nextId();
            JSONObject relation = new JSONObject();
            relation.put("id", relationId);
            relation.put("owner", owner);
            relation.put("receiver", receiver);
            relation.put("homeId", request.postData.getLongValue("homeId"));
            relation.put("gid", request.postData.getLongValue("homeId"));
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
        // shares that this user received: each sharer, and the shared devices
        CloudServer.register("tuya.m.share.received.user.list", request -> {
            List<JSONObject> sharers = new ArrayList<>();
            for (JSONObject relation : own(request, SHARES, "receiver")) {
                JSONObject owner = request.store.find(UserCloudApis.ACCOUNTS, relation.getString("owner"));
                if (owner == null) {
                    continue;
                }
                JSONObject sharer = new JSONObject();
                sharer.put("id", relation.getLongValue("id"));
                sharer.put("receivedName", owner.getString("nickname") != null ? owner.getString("nickname")
                        : owner.getString("id").substring(owner.getString("id").indexOf('/') + 1));
                sharer.put("mobile", owner.getString("mobile"));
                sharer.put("iconUrl", owner.getString("headImg"));
                sharers.add(sharer);
            }
            return sharers;
        });
        CloudServer.register("tuya.m.share.received.remove", request -> {
            String id = request.postData.getString("relationId");
            if (!UserCloudApis.account(request).getString("id").equals(request.store.get(SHARES, id).getString("receiver"))) {
                throw new CloudException(CloudServer.NOT_EXISTS, "no share " + id);
            }
            request.store.remove(SHARES, id);
            return true;
        });
        CloudServer.register("tuya.m.share.device.list", request -> {
            List<JSONObject> devices = new ArrayList<>();
            for (JSONObject relation : own(request, SHARES, "receiver")) {
                JSONArray devIds = relation.getJSONArray("devIds");
                for (int i = 0; devIds != null && i < devIds.size(); i++) {
                    JSONObject device = request.store.find(HomeDeviceApis.DEVICE, devIds.getString(i));
                    if (device != null) {
                        devices.add(device);
                    }
                }
            }
            return devices;
        });
        CloudServer.register("tuya.m.msg.list", request -> messages(request));
        // a page of the messages between startTime and endTime (0: no bound)
        CloudServer.register("tuya.m.msg.page.list", request -> {
            long start = request.postData.getLongValue("startTime");
            long end = request.postData.getLongValue("endTime");
            List<JSONObject> all = new ArrayList<>();
            for (JSONObject message : messages(request)) {
                long time = message.getLongValue("time");
                if ((start == 0 || time >= start) && (end == 0 || time <= end)) {
                    all.add(message);
                }
            }
            int offset = Math.min(request.postData.getIntValue("offset"), all.size());
            JSONObject page = new JSONObject();
            page.put("datas", all.subList(offset, Math.min(all.size(), offset + request.postData.getIntValue("limit"))));
            page.put("totalCount", all.size());
            return page;
        });
        CloudServer.register("tuya.m.msg.delete", request -> {
            String owner = UserCloudApis.account(request).getString("id");
            List<String> ids = Arrays.asList(request.postData.getString("ids").split(","));
            for (String id : ids) {
                request.store.get(MESSAGES, owner + "/" + id);
            }
            for (String id : ids) {
                request.store.remove(MESSAGES, owner + "/" + id);
            }
            return true;
        });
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
        // do-not-disturb schedules: times, loops and devices as the app sends them
        CloudServer.register("tuya.m.device.alarm.nodisturb.add", request -> {
            long id = request.store.nextId();
            JSONObject schedule = new JSONObject();
            schedule.put("id", id);
            schedule.put("owner", UserCloudApis.account(request).getString("id"));
            writeSchedule(schedule, request.postData);
            request.store.put(DND_SCHEDULES, String.valueOf(id), schedule);
            return id;
        });
        CloudServer.register("tuya.m.device.alarm.nodisturb.list", request -> own(request, DND_SCHEDULES, "owner"));
        CloudServer.register("tuya.m.device.alarm.nodisturb.update", request -> {
            writeSchedule(ownSchedule(request), request.postData);
            return true;
        });
        CloudServer.register("tuya.m.device.alarm.nodisturb.remove", request -> {
            request.store.remove(DND_SCHEDULES, ownSchedule(request).getString("id"));
            return true;
        });
        // the devices of the user's homes
        CloudServer.register("tuya.m.device.alarm.nodisturb.devices", request -> {
            String uid = UserCloudApis.account(request).getString("uid");
            List<JSONObject> devices = new ArrayList<>();
            for (JSONObject device : request.store.list(HomeDeviceApis.DEVICE)) {
                JSONObject home = request.store.find(HomeDeviceApis.HOME, device.getString("homeId"));
                if (home != null && uid.equals(home.getString("uid"))) {
                    JSONObject item = new JSONObject();
                    item.put("devId", device.getString("devId"));
                    item.put("devName", device.getString("name"));
                    devices.add(item);
                }
            }
            return devices;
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
        CloudServer.register("tuya.m.feedback.type.list", request -> {
            UserCloudApis.session(request);
            return request.store.list(FEEDBACK_TYPES);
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

    private static JSONObject ownSchedule(CloudRequest request) throws CloudException {
        String id = request.postData.getString("id");
        JSONObject schedule = request.store.get(DND_SCHEDULES, id);
        if (!UserCloudApis.account(request).getString("id").equals(schedule.getString("owner"))) {
            throw new CloudException(CloudServer.NOT_EXISTS, "no schedule " + id);
        }
        return schedule;
    }

    private static void writeSchedule(JSONObject schedule, JSONObject postData) {
        for (String key : new String[]{"startTime", "endTime", "devIds", "loops"}) {
            schedule.put(key, postData.getString(key));
        }
    }

    private static List<JSONObject> messages(CloudRequest request) throws CloudException {
        return own(request, MESSAGES, "owner");
    }

    /**
     * The items of the collection whose key holds the id of the session's account.
     */
    private static List<JSONObject> own(CloudRequest request, String collection, String key) throws CloudException {
        String account = UserCloudApis.account(request).getString("id");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : request.store.list(collection)) {
            if (account.equals(item.getString(key))) {
                items.add(item);
            }
        }
        return items;
    }
}
