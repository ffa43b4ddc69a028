/*
 * Declares event logging in three forms. Single events carry a data map, and eventOnDebugTool
 * takes only String values. Begin, track and end calls each take an eventObject with integer and
 * string maps. Temporary events are grouped by compId and actionName, and an ITemporaryCallBack
 * turns their collected data into what is reported.
 */
package com.tuya.smart.interior.log;

import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.Map;

public interface ITuyaLogPlugin {
    void event(String eventId, Map<String, Object> map);

    void eventOnDebugTool(String eventId, Map<String, String> map);

    void beginEvent(String event, Object eventObject, Map<String, Object> integerMap, Map<String, Object> stringMap);

    void trackEvent(Object eventObject, Map<String, Object> integerMap, Map<String, Object> stringMap);

    void endEvent(Object eventObject, Map<String, Object> integerMap, Map<String, Object> stringMap);

    void temporaryEvent(String compId, String actionName, Map<String, Object> data, int pushWhenCollectSize,
                        ITemporaryCallBack temporaryCallBack);

    void pushTemporaryEvent(String compId, String actionName, ITemporaryCallBack callBack);
}
