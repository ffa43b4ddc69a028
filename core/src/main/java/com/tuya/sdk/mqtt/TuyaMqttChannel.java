/*
 * Holds one process-wide MQTT client that is created lazily: subscribe, send and start all run
 * connect on a background executor, and connect asks the cloud for the broker URL, connects with a
 * clean session and automatic reconnect, then subscribes every remembered topic. The remembered
 * topic set is the state that lets subscriptions survive reconnects, since a clean session leaves
 * none on the broker. Incoming payloads are parsed into MqttMessageBean and posted to the main
 * thread, where retain-channel listeners get every message and typed listeners only those whose
 * protocol matches the number in their bean class name. Results of subscribe and send also reach
 * their callbacks on the main thread.
 */
package com.tuya.sdk.mqtt;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.mqtt.ITuyaMqttChannel;
import com.tuya.smart.android.mqtt.ITuyaMqttRetainChannelListener;
import com.tuya.smart.android.mqtt.MqttMessageBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.business.BusinessResult;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.device.IDeviceMqttProtocolListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaServer;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's MQTT channel to the devices. The cloud tells where its broker is; the channel connects
 * on first use. A message to a device goes to "smart/mb/out/{devId}"; what a device reports arrives
 * on "smart/mb/in/{devId}". Every message is JSON: {"protocol": n, "t": seconds, "data": {...}}.
 * Listeners hear the messages on the main thread.
 */
public class TuyaMqttChannel implements ITuyaMqttChannel, ITuyaServer {
    private static final String TAG = "TuyaMqttChannel";
    /** The cloud API that gives the broker's address. */
    static final String API_BROKER = "tuya.m.mqtt.broker.get";
    public static final String TOPIC_IN = "smart/mb/in/";
    public static final String TOPIC_OUT = "smart/mb/out/";
    /** A device reports dps. */
    public static final int PROTOCOL_DP_REPORT = 4;
    /** Dps sent to a device. */
    public static final int PROTOCOL_DP_PUBLISH = 5;
    /** Asks a device to report the given dps. */
    public static final int PROTOCOL_DP_QUERY = 31;
    /** A device's warning message, and the state of its firmware upgrade. */
    public static final int PROTOCOL_WARNING = 15;
    public static final int PROTOCOL_UPGRADE_STATUS = 16;
    /** Asks a device for its Wi-Fi signal, and its answer. */
    public static final int PROTOCOL_SIGNAL_QUERY = 22;
    public static final int PROTOCOL_SIGNAL = 23;
    /** Tells a gateway which devices join or leave one of its Zigbee groups. */
    public static final int PROTOCOL_ZIGBEE_GROUP = 51;
    /** The protocol number in the name of an MQTT bean class, as in MQ_4_MeshDpUpdateBean. */
    private static final Pattern PROTOCOL_CLASS = Pattern.compile("^MQ_(\\d+)_");

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TuyaMqttChannel sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every topic passed to subscribe; a concurrent set so the reconnect task can iterate it while
     * callers add.
     */
    private final Set<String> topics = new CopyOnWriteArraySet<>();
    private final List<ITuyaMqttRetainChannelListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by listener, so each listener has one bean class; registering it again with another
     * class replaces the first.
     */
    private final Map<IDeviceMqttProtocolListener<?>, Class<?>> protocolListeners = new ConcurrentHashMap<>();
    private MqttClient client;

    public static TuyaMqttChannel getInstance() {
        if (sInstance == null) {
            synchronized (TuyaMqttChannel.class) {
                if (sInstance == null) {
                    sInstance = new TuyaMqttChannel();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean isServerConnect() {
        // Read once into a local so the null check and isConnected apply to the same client even
        // if connect replaces it meanwhile.
        MqttClient current = client;
        return current != null && current.isConnected();
    }

    @Override
    public void registerMqttRetainChannelListener(ITuyaMqttRetainChannelListener listener) {
        // Null and duplicate listeners are ignored, so each listener is told of each message once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void unRegisterMqttRetainChannelListener(ITuyaMqttRetainChannelListener listener) {
        listeners.remove(listener);
    }

    public <T> void registerDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener) {
        if (listener != null) {
            protocolListeners.put(listener, type);
        }
    }

    public <T> void unRegisterDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener) {
        if (listener != null) {
            // Removal goes by listener alone; the type argument is not used.
            protocolListeners.remove(listener);
        }
    }

    @Override
    public void subscribe(final String topic, final IResultCallback callback) {
        // The topic is remembered before the attempt, so even if this subscribe fails, the next
        // successful connect or reconnect subscribes it.
        topics.add(topic);
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                try {
                    connect().subscribe(topic, 0);
                    success(callback);
                } catch (MqttException e) {
                    error(callback, e);
                }
            }
        });
    }

    /**
     * Connects in the background, so that the devices' reports arrive without a first command.
     */
    public void start() {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                try {
                    connect();
                } catch (MqttException e) {
                    L.e(TAG, "connect failed: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void sendDeviceMqttMessage(final String devId, final Map<String, Object> data, final int protocol,
                                      final IResultCallback callback) {
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                JSONObject message = new JSONObject();
                message.put("protocol", protocol);
                // Whole seconds, so 12345678 ms becomes 12345; with protocol 5 and data {"1":true}
                // the payload is {"protocol":5,"t":12345,"data":{"1":true}}.
                message.put("t", System.currentTimeMillis() / 1000);
                message.put("data", data);
                try {
                    // QoS 1 and not retained; for devId "abc" the topic is "smart/mb/out/abc".
                    connect().publish(TOPIC_OUT + devId, JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8), 1, false);
                    success(callback);
                } catch (MqttException e) {
                    error(callback, e);
                }
            }
        });
    }

    /**
     * The connected client; connects first when there is none. Runs off the main thread.
     */
    private synchronized MqttClient connect() throws MqttException {
        // Synchronized, so concurrent callers wait and then reuse the client the first one
        // connected instead of each fetching a broker.
        if (client != null && client.isConnected()) {
            return client;
        }
        // A blocking network call, which is why connect must run off the main thread; a failed or
        // empty answer becomes an MqttException with the server-connect reason, so callers handle
        // a failed broker lookup like a failed connection.
        BusinessResult<JSONObject> broker = new Business().syncRequest(new ApiParams(API_BROKER, "1.0"), JSONObject.class);
        BusinessResponse response = broker.getBizResponse();
        if (!Boolean.TRUE.equals(response.getSuccess()) || broker.getBizResult() == null) {
            throw new MqttException(MqttException.REASON_CODE_SERVER_CONNECT_ERROR,
                    new IllegalStateException("no broker: " + response.getErrorMsg()));
        }
        // A random client id for each connection attempt, so each new client gets its own id on
        // the broker.
        final MqttClient mqtt = new MqttClient(broker.getBizResult().getString("url"), "tuya_" + UUID.randomUUID(), new MemoryPersistence());
        mqtt.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable cause) {
                L.w(TAG, "connection lost: " + cause);
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // The first connect subscribes its topics further down, so only automatic
                // reconnects resubscribe here; a callback from a client that is no longer the
                // current one is ignored.
                if (!reconnect || mqtt != client) {
                    return;
                }
                // Handed to the executor rather than run inside the callback, because subscribe
                // blocks until the broker acknowledges it.
                TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
                    @Override
                    public void run() {
                        for (String topic : topics) {
                            try {
                                mqtt.subscribe(topic, 0);
                            } catch (MqttException e) {
                                L.e(TAG, "subscribe failed: " + e.getMessage());
                            }
                        }
                    }
                });
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                onMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions across connections, which is why
        // topics are subscribed again on every connect and reconnect.
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        mqtt.connect(options);
        for (String topic : topics) {
            mqtt.subscribe(topic, 0);
        }
        // Set only after the connect and every subscription succeed; if any step throws, the
        // previous value stays and the next call tries again.
        client = mqtt;
        return mqtt;
    }

    private void onMessage(String topic, String payload) {
        JSONObject message;
        try {
            message = JSON.parseObject(payload);
        } catch (RuntimeException e) {
            L.e(TAG, "not a JSON message on " + topic);
            return;
        }
        // A message without a data object gets an empty one, so the lookups and typed conversions
        // below never see null.
        final JSONObject data = message.getJSONObject("data") == null ? new JSONObject() : message.getJSONObject("data");
        final MqttMessageBean bean = new MqttMessageBean();
        // getIntValue gives 0 when protocol is missing.
        bean.protocol = message.getIntValue("protocol");
        // From data.devId when present, else the last topic segment: "smart/mb/in/abc" gives
        // "abc".
        bean.dataId = data.containsKey("devId") ? data.getString("devId") : topic.substring(topic.lastIndexOf('/') + 1);
        bean.data = data;
        bean.t = message.getLongValue("t");
        // Delivery happens on the main thread, retain-channel listeners first and typed listeners
        // after.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITuyaMqttRetainChannelListener listener : listeners) {
                    listener.onMessageReceived(bean);
                }
                for (Map.Entry<IDeviceMqttProtocolListener<?>, Class<?>> entry : protocolListeners.entrySet()) {
                    // A listener registered with MQ_4_MeshDpUpdateBean gets protocol 4 messages; a
                    // class name without the MQ_n_ prefix never matches, so its listener never
                    // hears anything.
                    Matcher m = PROTOCOL_CLASS.matcher(entry.getValue().getSimpleName());
                    if (m.find() && Integer.parseInt(m.group(1)) == bean.protocol) {
                        // data is converted afresh for each matching listener, so listeners do not
                        // share one bean.
                        deliver(entry.getKey(), data.toJavaObject(entry.getValue()));
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(IDeviceMqttProtocolListener<T> listener, Object bean) {
        listener.onResult((T) bean);
    }

    private void success(final IResultCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    private void error(final IResultCallback callback, final MqttException e) {
        L.e(TAG, "MQTT failed: " + e.getMessage());
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The reason code becomes the error code string, and String.valueOf turns a
                    // null message into "null".
                    callback.onError(String.valueOf(e.getReasonCode()), String.valueOf(e.getMessage()));
                }
            });
        }
    }
}
