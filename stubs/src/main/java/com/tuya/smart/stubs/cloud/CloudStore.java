/*
 * Part of the cloud stand-in (see CloudServer): what the cloud keeps, in memory, as collections of
 * JSON items keyed by id.
 */
package com.tuya.smart.stubs.cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloudStore {
    private final Map<String, Map<String, JSONObject>> collections = new HashMap<>();
    private long lastId;

    public synchronized JSONObject put(String collection, String id, JSONObject item) {
        items(collection).put(id, item);
        return item;
    }

    /**
     * The item, or null.
     */
    public synchronized JSONObject find(String collection, String id) {
        return items(collection).get(id);
    }

    /**
     * The item; an unknown id is an error answer.
     */
    public synchronized JSONObject get(String collection, String id) throws CloudException {
        JSONObject item = find(collection, id);
        if (item == null) {
            throw new CloudException(CloudServer.NOT_EXISTS, "no " + collection + " " + id);
        }
        return item;
    }

    public synchronized List<JSONObject> list(String collection) {
        return new ArrayList<>(items(collection).values());
    }

    public synchronized JSONObject remove(String collection, String id) throws CloudException {
        get(collection, id);
        return items(collection).remove(id);
    }

    /**
     * A new id, unique in this store.
     */
    public synchronized long nextId() {
        return ++lastId;
    }

    private Map<String, JSONObject> items(String collection) {
        Map<String, JSONObject> items = collections.get(collection);
        if (items == null) {
            items = new LinkedHashMap<>();
            collections.put(collection, items);
        }
        return items;
    }
}
