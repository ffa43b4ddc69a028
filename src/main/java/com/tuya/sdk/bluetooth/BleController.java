/*
 * Implements ITuyaBleController by fetching the per-uuid BleDevice from ConnectManager and
 * branching on its concrete type. activator and preConnect get or create the task; every other
 * method only looks up an existing one and returns after logging if none exists. activator
 * supports three paths: BleDeviceController2, BeaconConfigController and any other BleDevice. The
 * remaining operations act only on BleDeviceController2 and log "not support" otherwise. Caller
 * listeners are wrapped in internal callback types, and status-listener wrappers are kept in a map
 * so that unregistering can find them again.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.smart.android.ble.ITuyaBleController;
import com.tuya.smart.android.ble.api.BleControllerBean;
import com.tuya.smart.android.ble.api.BleControllerUpdateBean;
import com.tuya.smart.android.ble.api.OnBleActivatorListener;
import com.tuya.smart.android.ble.api.OnBleMultiModeDevStatusListener;
import com.tuya.smart.android.ble.api.OnBleRevChannelListener;
import com.tuya.smart.android.ble.api.OnBleSendChannelListener;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleController implements ITuyaBleController {

    public static final String TAG = "tyble_TuyaBleController";
    public static final String PARAM_SSID = "ssid";
    public static final String PARAM_PWD = "password";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_MAC = "mac";
    public static final String PARAM_TIMEOUT = "timeout";


    // Device status callbacks, keyed by the hash code of the caller's listener.
    public final Map<Integer, ValueCallback> multiModeDevStatusListenerMap = new ConcurrentHashMap<>();

    @Override
    public void activator(@NonNull BleControllerBean bean) {
        // Creates the task if it is missing, unlike the lookup-only getTask used by the later
        // methods.
        BleDevice controller = ConnectManager.getInstance().getOrCreateTask(bean.uuid, bean.deviceType);
        if (controller == null) {
            L.d(TAG, "[activator] controller is null.");
            return;
        }
        OnBleActivatorListener activatorListener = bean.onBleActivatorListener;
        // Adapts internal configuration callbacks to the caller's listener. Only the DeviceBean,
        // or the code, message and details, are forwarded, and status changes are ignored.
        ConfigListener configListener = new ConfigListener() {
            @Override
            public void onConfigSuccess(String dev, DeviceBean deviceBean) {
                if (activatorListener != null) {
                    activatorListener.onConfigSuccess(deviceBean);
                }
            }

            @Override
            public void onError(String deviceId, String msg, String productId, boolean isBind, int code, String errorMsg, Object details) {
                if (activatorListener != null) {
                    activatorListener.onError(code, errorMsg, details);
                }
            }

            @Override
            public void onDisconnect(String deviceId, String msg, String productId, boolean isBind) {
                // A disconnect carries no error code, so it always reports code 208.
                if (activatorListener != null) {
                    activatorListener.onError(208, ErrorCode.getErrorDescription(208), null);
                }
            }

            @Override
            public void onStatusChanged(String dev, String status) {

            }
        };

        controller.addConnectListener(configListener);
        controller.removeConnectListener(configListener);
        // Activation settings are passed under the PARAM_* keys. Any bean field that is unset goes
        // in as null.
        HashMap<String, Object> params = new HashMap<>();
        params.put(PARAM_SSID, bean.ssid);
        params.put(PARAM_PWD, bean.pwd);
        params.put(PARAM_TOKEN, bean.token);
        params.put(PARAM_MAC, bean.mac);
        params.put(PARAM_TIMEOUT, bean.timeout);

        // The home id is forwarded only when it is positive. A value of 0 or less leaves the gid
        // already held by TuyaBleManager unchanged.
        if (bean.homeId > 0) {
            TuyaBleManager.INSTANCE.setGId(bean.homeId);
        }
        if (controller instanceof BleDeviceController2) {
            ((BleDeviceController2) controller).addController(new ControllerBean.Builder()
                    .address(bean.address)
                    .deviceType(bean.deviceType)
                    .devName(bean.deviceName)
                    .isShare(bean.isShare)
                    .directly(false)
                    .isForce(false)
                    .uuid(bean.uuid)
                    .productId(bean.productId)
                    .params(params).build());
            controller.release();
        } else if (controller instanceof BeaconConfigController) {
            BLEScanDevBean dev = null;
            // The beacon path needs the scanned record for this device, so it takes the first
            // entry in the unbound-device cache whose uuid matches.
            for (BLEScanDevBean bean1 : DeviceScanCache.INSTANCE.mUnbindDeviceList) {
                if (TextUtils.equals(bean.uuid, bean1.devUuId)) {
                    dev = bean1;
                    break;
                }
            }
            if (dev != null) {
                ((BeaconConfigController) controller).setConfig(bean.homeId, dev, null);
                controller.release();
            } else {
                // If no scanned record exists for the uuid, the caller receives error 120 and
                // configuration does not start.
                if (activatorListener != null) {
                    activatorListener.onError(120, ErrorCode.getErrorDescription(120), null);
                }
            }
        } else {
            // Any other device type goes through the generic startActivator with the same params
            // map, followed by disconnect2.
            controller.startActivator(false, false, bean.address, bean.deviceType, null, null,
                    bean.uuid, bean.productId, bean.deviceName, false, bean.isShare,
                    params);
            controller.disconnect2();
        }
    }

    @Override
    public void stopActivator(String uuid) {
        // Acts only on an existing task. BleDeviceController2 has its activation stopped, while
        // other types are closed.
        BleDevice controller = ConnectManager.getInstance().getTask(uuid);
        if (controller == null) {
            return;
        }
        if (controller instanceof BleDeviceController2) {
            controller.stopActivator();
        } else {
            controller.close();
        }
    }

    @Override
    public void preConnect(@NonNull BleControllerBean bean) {
        BleDevice controller = ConnectManager.getInstance().getOrCreateTask(bean.uuid, bean.deviceType);
        if (controller == null) {
            L.d(TAG, "[preConnect] controller is null.");
            return;
        }
        // Only BleDeviceController2 supports pre-connection. Other types report failure 205201
        // "FUNCTION_NOT_SUPPORT" to the listener, if there is one.
        if (controller instanceof BleDeviceController2) {
            if (bean.homeId > 0) {
                TuyaBleManager.INSTANCE.setGId(bean.homeId);
            }
            ((BleDeviceController2) controller).addController(new ControllerBean.Builder()
                    .address(bean.address)
                    .deviceType(bean.deviceType)
                    .devName(bean.deviceName)
                    .isShare(bean.isShare)
                    .directly(false)
                    .isForce(false)
                    .uuid(bean.uuid)
                    .productId(bean.productId)
                    .build());

            if (bean.onBleConnectListener != null) {
                // One-shot listener: it removes itself on the first success or error, so later
                // data does not reach the caller's listener again.
                controller.addDataListener(new ActivatorCallback() {
                    @Override
                    public void onSuccess(Map<String, Object> map) {
                        controller.removeDataListener(this);
                        bean.onBleConnectListener.onSuccess(map);
                    }

                    @Override
                    public void onError(int i, String s, Object o) {
                        controller.removeDataListener(this);
                        bean.onBleConnectListener.onFailure(i, s, o);
                    }
                });
            }

            // Pairing starts only after the listener is attached, so a result that arrives quickly
            // is not missed.
            controller.startPairing();
        } else {
            L.e(TAG, "[preConnect] deviceType not support.");
            if (bean.onBleConnectListener != null) {
                bean.onBleConnectListener.onFailure(205201, "FUNCTION_NOT_SUPPORT", null);
            }
        }
    }

    @Override
    public void registerMultiModeDevStatusListener(String uuid, OnBleMultiModeDevStatusListener listener) {
        // A null listener is ignored, since its hashCode is the map key.
        if (listener == null) {
            return;
        }
        BleDevice controller = ConnectManager.getInstance().getTask(uuid);
        if (controller == null) {
            L.d(TAG, "[registerMultiModeDevStatusListener] controller is null.");
            return;
        }
        if (controller instanceof BleDeviceController2) {
            ValueCallback callback = new ValueCallback() {
                @Override
                public void onCode(int status) {
                    listener.onActivatorStatusChanged(status);
                }
            };
            controller.addStatusListener(callback);
            // Stores the wrapper so that unregistering with the same listener can remove this
            // exact callback from the device.
            multiModeDevStatusListenerMap.put(listener.hashCode(), callback);
        } else {
            L.e(TAG, "[registerMultiModeDevStatusListener] not support.");
        }
    }

    @Override
    public void unregisterMultiModeDevStatusListener(String uuid, OnBleMultiModeDevStatusListener listener) {
        if (listener == null) {
            return;
        }
        BleDevice controller = ConnectManager.getInstance().getTask(uuid);
        if (controller == null) {
            L.d(TAG, "[unregisterMultiModeDevStatusListener] controller is null.");
            return;
        }
        if (controller instanceof BleDeviceController2) {
            // map.remove returns the stored wrapper, or null if the listener was never registered.
            // That value is passed straight to removeStatusListener.
            controller.removeStatusListener(multiModeDevStatusListenerMap.remove(listener.hashCode()));
        } else {
            L.e(TAG, "[unregisterMultiModeDevStatusListener] not support.");
        }
    }

    @Override
    public void sendChannel(String uuid, int channel, Map<String, Object> bytes, OnBleSendChannelListener listener) {
        BleDevice controller = ConnectManager.getInstance().getTask(uuid);
        if (controller == null) {
            L.d(TAG, "[sendChannel] controller is null.");
            return;
        }
        if (controller instanceof BleDeviceController2) {
            // Sends through requestDp. Success and failure are relayed to the listener, which may
            // be null, in which case the result is dropped.
            controller.requestDp(channel, bytes, new VoidCallback() {
                @Override
                public void onSuccess() {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (listener != null) {
                        listener.onFailure(i, s);
                    }
                }
            });
        } else {
            L.e(TAG, "[sendChannel] not support.");
        }
    }

    @Override
    public void revChannel(String uuid, int channel, Map<String, Object> bytes, OnBleRevChannelListener listener) {
        BleDevice controller = ConnectManager.getInstance().getTask(uuid);
        if (controller == null) {
            L.d(TAG, "[revChannel] controller is null.");
            return;
        }
        if (controller instanceof BleDeviceController2) {
            // Uses sendDpCommand and forwards the result object unchanged on success, or the code
            // and message on failure.
            controller.sendDpCommand(channel, bytes, new ObjectCallback() {
                @Override
                public void onSuccess(Object o) {
                    if (listener != null) {
                        listener.onSuccess(o);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (listener != null) {
                        listener.onFailure(i, s);
                    }
                }
            });
        } else {
            L.e(TAG, "[revChannel] not support.");
        }
    }

    @Override
    public void updateControllerBean(String uuid, @NonNull BleControllerUpdateBean bean) {
        BleDevice controller = ConnectManager.getInstance().getTask(uuid);
        if (controller == null) {
            L.d(TAG, "[updateControllerBean] controller is null.");
            return;
        }
        if (controller instanceof BleDeviceController2) {
            ((BleDeviceController2) controller).updateController(new ControllerBean.Builder()
                    .devName(bean.devName)
                    .loginKey(bean.loginKey)
                    .devId(bean.devId)
                    .build());
        } else {
            L.e(TAG, "[updateControllerBean] not support.");
        }
    }

    @Override
    public void disconnectDevice(String uuid) {
        BleDevice controller = ConnectManager.getInstance().getTask(uuid);
        if (controller == null) {
            L.d(TAG, "[disconnectDevice] controller is null.");
            return;
        }
        if (controller instanceof BleDeviceController2) {
            // For BleDeviceController2, disconnecting is done by resetDevice.
            controller.resetDevice();
        } else {
            L.e(TAG, "[disconnectDevice] not support.");
        }
    }
}
