package com.tuya.sdk.hardware;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.mqtt.ITuyaMqttRetainChannelListener;
import com.tuya.smart.android.mqtt.MqttMessageBean;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.Map;

/**
 * A gateway's sub-device pairing: start asks the gateway (MQTT protocol 64, as type 403 does) to
 * let sub-devices join for the builder's time in seconds; each sub-device that it then reports
 * added (protocol 33) reaches the listener. The time running out, or stop, closes the gateway again.
 */
public class GwSubDevActivator implements ITuyaActivator {
    public static final String ERROR_TIMEOUT = String.valueOf(HardwareErrorCodes.ERR_TIMEOUT);

    private final TuyaGwSubDevActivatorBuilder builder;
    private final ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
            if (builder.getListener() != null) {
                builder.getListener().onError(ERROR_TIMEOUT, HardwareErrorCodes.getErrorMessage(HardwareErrorCodes.ERR_TIMEOUT));
            }
        }
    };

    private final ITuyaMqttRetainChannelListener subDevListener = new ITuyaMqttRetainChannelListener() {
        @Override
        public void onMessageReceived(MqttMessageBean message) {
            if (message.getProtocol() != 33 || !builder.getDevId().equals(message.getDataId()) || message.getData() == null
                    || !"add".equals(message.getData().getString("type")) || message.getData().getJSONObject("data") == null) {
                return;
            }
            String subDevId = message.getData().getJSONObject("data").getString("devId");
            devicePlugin.newTuyaDeviceDataCacheManager().getSubDev(builder.getDevId(), subDevId, new ITuyaDataCallback<DeviceBean>() {
                @Override
                public void onSuccess(DeviceBean deviceBean) {
                    if (builder.getListener() != null) {
                        builder.getListener().onActiveSuccess(deviceBean);
                    }
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (builder.getListener() != null) {
                        builder.getListener().onError(errorCode, errorMessage);
                    }
                }
            });
        }
    };

    public GwSubDevActivator(TuyaGwSubDevActivatorBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void start() {
        if (devicePlugin == null) {
            if (builder.getListener() != null) {
                builder.getListener().onError(String.valueOf(HardwareErrorCodes.ERR_DEVICE_SERVICE_NOT_SUPPORTED),
                        HardwareErrorCodes.getErrorMessage(HardwareErrorCodes.ERR_DEVICE_SERVICE_NOT_SUPPORTED));
            }
            return;
        }
        devicePlugin.getMqttChannelInstance().unRegisterMqttRetainChannelListener(subDevListener);
        devicePlugin.getMqttChannelInstance().registerMqttRetainChannelListener(subDevListener);
        permitJoin(builder.getTimeOut());
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, builder.getTimeOut() * 1000L);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(timeout);
        if (devicePlugin != null) {
            devicePlugin.getMqttChannelInstance().unRegisterMqttRetainChannelListener(subDevListener);
            permitJoin(0);
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    private void permitJoin(long seconds) {
        Map<String, Object> request = new HashMap<>();
        request.put("reqType", "zigbee_join_permit");
        request.put("timeout", seconds);
        devicePlugin.getMqttChannelInstance().sendDeviceMqttMessage(builder.getDevId(), request, 64, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                if (builder.getListener() != null) {
                    builder.getListener().onError(code, error);
                }
            }

            @Override
            public void onSuccess() {
                if (builder.getListener() != null) {
                    builder.getListener().onStep("permit_join", seconds);
                }
            }
        });
    }
}
