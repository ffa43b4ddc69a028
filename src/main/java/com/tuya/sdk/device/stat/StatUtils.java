/*
 * Collects helpers for reporting SDK statistics events through a log plugin looked up from the
 * plugin manager. Debug events reach a debug tool only when the SDK runs in debug mode, and the
 * current user id is added to them first. Pipeline events must pass a bit-mask switch read from
 * the network layer before they are queued as temporary events. The nested builder assembles the
 * common value map for pipeline error events and stamps it with a time in seconds. The report
 * methods do nothing when the log plugin is not available.
 */
package com.tuya.sdk.device.stat;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.interior.api.ITuyaUserPlugin;
import com.tuya.smart.interior.log.ITuyaLogPlugin;
import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StatUtils {

    public static final String INSTRUCT_START_EVENT = "event_sdk_instruct_start";
    public static final String INSTRUCT_END_EVENT = "event_sdk_instruct_end";

    public static final String INSTRUCT_MQTT_EVENT = "event_sdk_instruct_mqtt";
    public static final String INSTRUCT_HTTP_EVENT = "event_sdk_instruct_http";
    public static final String INSTRUCT_TCP_EVENT = "event_sdk_instruct_tcp";

    public static final String INSTRUCT_DP_UPDATE_EVENT = "event_sdk_instruct_dp_update";

    public static final String CODE = "code";
    public static final String MSG = "msg";
    public static final String DEVICE_ID = "device_id";
    public static final String GROUP_ID = "group_id";
    public static final String USER_ID = "user_id";
    public static final String COMMAND = "command";
    public static final String REQUEST_ID = "request_id";
    public static final String REQUEST_TYPE = "request_type";
    public static final String GW_ID = "gw_id";
    public static final String TYPE = "type";
    public static final String IS_CLOUD = "is_cloud";
    public static final String ZERO_VALUE = "0";
    public static final String SUCCESS = "success";
    public static final String DEVICE = "device";
    public static final String GROUP = "group";
    public static final String HASH_CONSTANT_A = "4c60cefc47a93a315dc67c7e484b3029";
    public static final String HASH_CONSTANT_B = "98bd46b17e9a04829851a8a9d9decccd";

    /**
     * Each type value is a bit position that reportPipelineEvent tests; for example, type 3 checks
     * mask bit value 8 (1 << 3).
     */
    public @interface PipelineType {
        int PIPELINE_TYPE_1 = 1;
        int PIPELINE_TYPE_2 = 2;
        int PIPELINE_TYPE_3 = 3;
        int PIPELINE_TYPE_9 = 9;
    }

    public static String generateUuid() {
        // Removing the hyphens leaves the 32 hexadecimal digits of a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getCurrentUserId() {
        // The result stays an empty string when the user plugin is not registered or no user is
        // set.
        String uid = "";
        ITuyaUserPlugin plugin = PluginManager.service(ITuyaUserPlugin.class);
        if (plugin != null) {
            User user = plugin.getUserInstance().getUser();
            if (user != null) {
                uid = user.getUid();
            }
        }

        return uid;
    }

    public static void reportDebugEvent(String event, Map<String, String> value) {
        if (TuyaSdk.isDebug()) {
            // The caller's map is changed in place, so it must be mutable, but it is only touched
            // when debug mode is on.
            value.put(USER_ID, StatUtils.getCurrentUserId());
            ITuyaLogPlugin plugin = PluginManager.service(ITuyaLogPlugin.class);
            if (plugin != null) {
                plugin.eventOnDebugTool(event, value);
            }
        }
    }

    /**
     * 管道事件埋点按开关位拦截，不同的管道类型对应不同的开关位。
     *
     * @param pipelineType 事件类型
     * @param eventKey     event key
     * @param value        Map 数据
     */
    public static void reportPipelineEvent(@PipelineType int pipelineType, String eventKey, Map<String, Object> value) {
        long switchStatus = TuyaSmartNetWork.getPipelineEventSwitch();
        // Shift binds tighter than &, so this tests bit pipelineType of the switch mask. With mask
        // 6 (binary 110), types 1 and 2 are reported and type 3 is dropped.
        if ((switchStatus & 1 << pipelineType) != 0) {
            StatUtils.sendTemporaryEvent(eventKey, value);
        }
    }

    public static void sendTemporaryEvent(String event, Map<String, Object> value) {
        // A null event name or value drops the event without any notice.
        if (event != null && value != null) {
            ITuyaLogPlugin plugin = PluginManager.service(ITuyaLogPlugin.class);
            if (plugin != null) {
                plugin.temporaryEvent(event, event, value, 50,
                        new ITemporaryCallBack() {
                            @Override
                            public List<Map<String, Object>> onHandler(String appKey, String eventCode, List<Map<String, Object>> events) {
                                List<Map<String, Object>> maps = new ArrayList<>();
                                Map<String, Object> map = new HashMap<>();
                                map.put("data", events);
                                maps.add(map);
                                return maps;
                            }
                        });
            }
        }
    }

    public static Map<String, Object> createPipelineParams(@PipelineType int pipelineType) {
        // Double-brace initialization creates an anonymous HashMap subclass that holds just the
        // pipelineType entry, and the map remains mutable.
        Map<String, Object> params = new HashMap<String, Object>() {{
            put("pipelineType", pipelineType);
        }};
        return params;
    }

    /**
     * The fields are public, and each setter returns this so calls can be chained. putExtend
     * creates the extend map lazily on its first use.
     */
    public static class PipelineEventErrorBuilder {
        @PipelineType
        public int pipelineType;
        public String protocolVersion;
        public String errorDescription;
        public String errorCode;
        public Map<String, String> extend;

        public PipelineEventErrorBuilder setProtocolVersion(String version) {
            this.protocolVersion = version;
            return this;
        }

        public PipelineEventErrorBuilder setPipelineType(@PipelineType int pipelineType) {
            this.pipelineType = pipelineType;
            return this;
        }

        public PipelineEventErrorBuilder setErrorDescription(String description) {
            this.errorDescription = description;
            return this;
        }

        public PipelineEventErrorBuilder setErrorCode(String code) {
            this.errorCode = code;
            return this;
        }

        public PipelineEventErrorBuilder putExtend(String name, String value) {
            if (extend == null) {
                extend = new HashMap<>();
            }
            extend.put(name, value);
            return this;
        }

        /**
         * 管道事件埋点的 value 统一格式。可以通过 extend 中扩展自定义值。
         */
        public Map<String, Object> build() {
            Map<String, Object> result = new HashMap<>();
            // Integer division keeps whole seconds, so 1500 ms becomes 1.
            result.put("t", System.currentTimeMillis() / 1000);
            // An unset or non-positive type throws only while logging is enabled. Otherwise the
            // map is built with that type as it is, which is 0 for a builder whose type was never
            // set.
            if (pipelineType <= 0 && L.getLogStatus()) {
                throw new IllegalArgumentException("PipelineEventErrorBuilder has no TYPE");
            }
            result.put("pipelineType", pipelineType);
            // Null fields are left out rather than stored as null, so consumers see only the keys
            // that were set.
            if (protocolVersion != null) {
                result.put("pv", protocolVersion);
            }
            if (errorDescription != null) {
                result.put("errDes", errorDescription);
            }
            if (errorCode != null) {
                result.put("errCode", errorCode);
            }
            if (extend != null) {
                // The extend map is stored by reference, so later putExtend calls on the same
                // builder also change maps that were already built.
                result.put("extend", extend);
            }
            return result;
        }
    }
}
