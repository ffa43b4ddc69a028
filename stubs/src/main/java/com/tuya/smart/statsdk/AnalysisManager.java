/*
 * A STAND-IN FOR THE STATISTICS HOST. 011_log's TuyaLogSdk hands its events by reflection to
 * com.tuya.smart.statsdk.AnalysisManager, the analytics service of another product, which can't be
 * had here. This plain stand-in has just the static methods that TuyaLogSdk looks up. It keeps the
 * events it is handed in memory (getEvents), closes a begun event with its tracks on its end, and
 * hands a temporary event's callback what was collected, keeping what the callback gives back.
 */
package com.tuya.smart.statsdk;

import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AnalysisManager {
    private static final List<Map<String, Object>> EVENTS = new ArrayList<>();
    /** Begun events not yet ended, by key. */
    private static final Map<Object, Map<String, Object>> BEGUN = new HashMap<>();
    /** Temporary data collected and not yet handed to a callback, by component and action. */
    private static final Map<String, List<Map<String, Object>>> COLLECTED = new HashMap<>();

    private AnalysisManager() {
    }

    /**
     * The events reported so far, in order; each has "eventId" and "type".
     */
    public static synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<>(EVENTS);
    }

    public static synchronized void reportEvent(String eventId, String type, Map<String, Object> data) {
        Map<String, Object> event = event(eventId, type);
        event.put("data", data);
        EVENTS.add(event);
    }

    /**
     * Begins an end-to-end event under the key; it is reported when endEvent is called with the key.
     */
    public static synchronized void beginEvent(String eventId, Object key, Map<String, Object> commonParams,
                                               Map<String, Object> privateParams, Long timeout) {
        Map<String, Object> event = event(eventId, "EndToEnd");
        event.put("begin", System.currentTimeMillis());
        event.put("timeout", timeout);
        event.put("common", new HashMap<>(commonParams));
        event.put("params", new HashMap<>(privateParams));
        event.put("tracks", new ArrayList<Map<String, Object>>());
        BEGUN.put(key, event);
    }

    /**
     * A step of the begun event of the key; none begun under the key is dropped.
     */
    public static synchronized void trackEvent(Object key, Map<String, Object> commonParams, Map<String, Object> privateParams) {
        Map<String, Object> event = BEGUN.get(key);
        if (event != null) {
            ((Map<String, Object>) event.get("common")).putAll(commonParams);
            ((List<Map<String, Object>>) event.get("tracks")).add(new HashMap<>(privateParams));
        }
    }

    public static synchronized void endEvent(Object key, Map<String, Object> commonParams, Map<String, Object> privateParams) {
        Map<String, Object> event = BEGUN.remove(key);
        if (event != null) {
            ((Map<String, Object>) event.get("common")).putAll(commonParams);
            ((Map<String, Object>) event.get("params")).putAll(privateParams);
            event.put("duration", System.currentTimeMillis() - (Long) event.get("begin"));
            EVENTS.add(event);
        }
    }

    /**
     * Collects the data; once collectSize entries are collected, the callback gets them.
     */
    public static void temporaryEvent(String compId, String actionName, Map<String, Object> data, int collectSize,
                                      ITemporaryCallBack callBack) {
        List<Map<String, Object>> collected;
        synchronized (AnalysisManager.class) {
            collected = COLLECTED.get(compId + "/" + actionName);
            if (collected == null) {
                collected = new ArrayList<>();
                COLLECTED.put(compId + "/" + actionName, collected);
            }
            collected.add(data);
            if (collected.size() < collectSize) {
                return;
            }
            COLLECTED.remove(compId + "/" + actionName);
        }
        report(compId, actionName, collected, callBack);
    }

    /**
     * Hands the callback what was collected for the component and action so far.
     */
    public static void pushTemporaryEvent(String compId, String actionName, ITemporaryCallBack callBack) {
        List<Map<String, Object>> collected;
        synchronized (AnalysisManager.class) {
            collected = COLLECTED.remove(compId + "/" + actionName);
        }
        if (collected != null) {
            report(compId, actionName, collected, callBack);
        }
    }

    private static void report(String compId, String actionName, List<Map<String, Object>> collected, ITemporaryCallBack callBack) {
        List<Map<String, Object>> reported = callBack == null ? collected : callBack.onHandler(compId, actionName, collected);
        if (reported == null) {
            return;
        }
        synchronized (AnalysisManager.class) {
            for (Map<String, Object> data : reported) {
                Map<String, Object> event = event(compId, "Temporary");
                event.put("action", actionName);
                event.put("data", data);
                EVENTS.add(event);
            }
        }
    }

    private static Map<String, Object> event(String eventId, String type) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("eventId", eventId);
        event.put("type", type);
        return event;
    }
}
