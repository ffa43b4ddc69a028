/*
 * Bridges event logging to an optional statistics class that is loaded by name at construction, so
 * callers work whether or not that class is present. Each reporting method looks up its target
 * static method by reflection on first use and caches the Method in a field. It then replaces null
 * maps with empty ones and invokes the method. Any failure, including the class being absent, is
 * caught and logged at debug level rather than thrown. eventOnDebugTool instead writes a record
 * straight to a local store.
 */
package com.tuya.sdk.log;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.sdk.api.ITemporaryCallBack;
import com.tuya.smart.stat.db.LBean;
import com.tuya.smart.stat.db.LSet;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class TuyaLogSdk {
    public static final String TYPE_EVENT_NOTE = "Event";
    /**
     * Stays null when loading fails; event, temporaryEvent and pushTemporaryEvent test it, while
     * the other methods fall through to their catch.
     */
    private Class analysisManagerClass = null;

    /**
     * Each Method is resolved lazily on its first call and then reused.
     */
    private Method beginEventMethod;
    private Method trackEventMethod;
    private Method endEventMethod;
    private Method eventMethod;
    private Method tempEventMethod;
    private Method tempPushMethod;

    public TuyaLogSdk() {
        try {
            // A load failure is logged at info level and not rethrown, so construction never fails
            // on a missing class.
            analysisManagerClass = Class.forName("com.tuya.smart.statsdk.AnalysisManager");
        } catch (Exception ignore) {
            L.i(TYPE_EVENT_NOTE, "do not have AnalysisManager, maybe this app is customer's app");
        }
    }

    public void event(String eventID, Map<String, Object> data) {
        try {
            // Looks up only while uncached; if the class is absent, eventMethod stays null and the
            // invoke below throws into the catch.
            if (analysisManagerClass != null && eventMethod == null) {
                eventMethod = analysisManagerClass.getMethod("reportEvent", String.class, String.class, Map.class);
            }
            if (data == null) {
                data = new HashMap<>();
            }
            // The null receiver requires reportEvent to be static; TYPE_EVENT_NOTE fills the
            // second String parameter.
            eventMethod.invoke(null, eventID, TYPE_EVENT_NOTE, data);
        } catch (Exception ignore) {
            L.d(TYPE_EVENT_NOTE, "do not have AnalysisManager, record log failed");
        }
    }

    public void eventOnDebugTool(String eventID, Map<String, String> map) {
        try {
            LBean bean = new LBean();
            bean.setEventId(eventID);
            // Stores the TimeStampManager timestamp and the map serialized by fastjson as a JSON
            // string.
            bean.setT(TimeStampManager.instance().getCurrentTimeStamp());
            bean.setLog(JSON.toJSONString(map));
            // Writes through LSet directly without the reflected class, so this path does not
            // depend on it.
            LSet.insertL(bean);
        } catch (Exception ignore) {
            L.d(TYPE_EVENT_NOTE, "do not have AnalysisManager, record log failed");
        }
    }

    /**
     * 端到端耗时打点开始
     *
     * @param eventId      开始事件名
     * @param key          每个事件id对应的内部key
     * @param commonParams 公共参数，可以为null
     * @param privateParam 开始打点私有参数，可以为null
     */
    public void beginEvent(String eventId, Object key, Map<String, Object> commonParams, Map<String, Object> privateParam) {
        try {
            if(beginEventMethod==null){
                // There is no null check on the class here; when it is absent, getMethod on null
                // throws and the catch makes the call a no-op.
                beginEventMethod=analysisManagerClass.getMethod("beginEvent",String.class,Object.class,Map.class,Map.class,Long.class);
            }
            if (commonParams == null) {
                commonParams = new HashMap<>();
            }
            if (privateParam == null) {
                privateParam = new HashMap<>();
            }
            // The last parameter is declared Long, and 120l boxes to Long; an int literal would
            // box to Integer and make invoke throw.
            beginEventMethod.invoke(null,eventId,key,commonParams,privateParam,120l);
        } catch (Exception ignore) {
            L.d(TYPE_EVENT_NOTE, "do not have AnalysisManager, record log failed");
        }
    }

    /**
     * 端到端耗时打点结束
     *
     * @param key          事件key
     * @param commonParams 公共参数，可以为null
     * @param privateParam 结束端到端打点输入的private参数，可以为null
     */
    public void endEvent(Object key, Map<String, Object> commonParams, Map<String, Object> privateParam) {
        try {
            if(endEventMethod==null){
                // The lookup uses Object, Map, Map; the key is passed as any Object, unlike the
                // String event id of beginEvent.
                endEventMethod=analysisManagerClass.getMethod("endEvent",Object.class,Map.class,Map.class);
            }
            if (commonParams == null) {
                commonParams = new HashMap<>();
            }
            if (privateParam == null) {
                privateParam = new HashMap<>();
            }
            endEventMethod.invoke(null,key,commonParams,privateParam);
        } catch (Exception ignore) {
            L.d(TYPE_EVENT_NOTE, "do not have AnalysisManager, record log failed");
        }
    }

    /**
     * 事件打点
     *
     * @param eventId      事件key
     * @param commonParams 公共参数,可以为null
     * @param privateParam 私有参数，可以为null
     */
    public void trackEvent(Object eventId, Map<String, Object> commonParams, Map<String, Object> privateParam) {
        try {
            if(trackEventMethod==null){
                // The event id is typed Object here, while event passes a String.
                trackEventMethod=analysisManagerClass.getMethod("trackEvent",Object.class,Map.class,Map.class);
            }
            if (commonParams == null) {
                commonParams = new HashMap<>();
            }
            if (privateParam == null) {
                privateParam = new HashMap<>();
            }
            trackEventMethod.invoke(null,eventId,commonParams,privateParam);
        } catch (Exception ignore) {
            L.d(TYPE_EVENT_NOTE, "do not have AnalysisManager, record log failed");
        }
    }

    /**
     * 收集临时事件数据
     *
     * @param compId             组件key
     * @param actionName        自定义action
     * @param data               需要统计数据内容，可以为null
     * @param collectSize        收集数据条数
     * @param temporaryCallBack 回调接口
     */
    public void temporaryEvent(String compId, String actionName, Map<String, Object> data,
                               int collectSize, ITemporaryCallBack temporaryCallBack) {
        try {
            if (analysisManagerClass != null) {
                if(tempEventMethod==null){

                    // collectSize is looked up as primitive int; invoke unwraps the boxed Integer
                    // argument to match.
                    tempEventMethod=analysisManagerClass.getMethod("temporaryEvent",String.class,String.class,Map.class,int.class,ITemporaryCallBack.class);
                }
                if (null == data) {
                    data = new HashMap<>();
                }
                tempEventMethod.invoke(null,compId,actionName,data,collectSize,temporaryCallBack);
            }

        } catch (Throwable ignore) {
            // Throwable is caught here, unlike the Exception catches above, so Errors raised
            // during lookup or invocation are absorbed too.
            L.d(TYPE_EVENT_NOTE, "do not have AnalysisManager, record log failed");
        }
    }

    /**
     * 主动push自定义数据
     *
     * @param compId            组件key
     * @param actionId          自定义action
     * @param temporaryCallBack 回调接口
     */
    public void pushTemporaryEvent(String compId, String actionId, ITemporaryCallBack temporaryCallBack) {
        try {
            if (analysisManagerClass != null) {
                if(tempPushMethod==null){

                    tempPushMethod=analysisManagerClass.getMethod("pushTemporaryEvent",String.class,String.class,ITemporaryCallBack.class);
                }
                // No map is passed, so no null replacement is needed; the callback is forwarded as
                // given, even if null.
                tempPushMethod.invoke(null,compId,actionId,temporaryCallBack);
            }
        } catch (Throwable ignore) {
            L.d(TYPE_EVENT_NOTE, "do not have AnalysisManager, record log failed");
        }

    }
}
