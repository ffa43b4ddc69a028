/*
 * Exposes device-panel operations to a React Native panel as a native bridge module: reading and
 * writing data points, cloud API requests, sub-device and gateway pairing, geocoding, audio
 * listening, encryption with device keys, and home, room and device listings. Panel context (home,
 * group, device id, coordinates) is read lazily from the current activity's parameters and cached
 * in boxed fields, where null means "not loaded yet". Most device work is delegated to a presenter
 * that getPanel builds on first use and the host lifecycle callbacks then resume, pause and
 * destroy. Results return through single-use JS callbacks or named events sent to JS, and
 * onCatalystInstanceDestroy releases the recorder, business object, presenter, MQTT listener and
 * activators.
 */
package com.tuya.smart.android.panel.reactnative.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.tuya.sdk.panel.base.business.RNPanelBusiness;
import com.tuya.sdk.panel.base.presenter.RNPanelPresenter;
import com.tuya.sdk.panel.base.presenter.TuyaPanel;
import com.tuya.sdk.panel.common.bean.LatLngBean;
import com.tuya.sdk.panel.common.bean.TuyaLatLonAddress;
import com.tuya.sdk.panel.common.bean.TuyaLatLonPoint;
import com.tuya.sdk.panel.common.config.PanelConfig;
import com.tuya.sdk.panel.common.geocode.AndroidGeoCodeSearch;
import com.tuya.sdk.panel.common.geocode.OnTuyaGeocodeSearchListener;
import com.tuya.sdk.panel.common.utils.AppUtils;
import com.tuya.sdk.panel.common.utils.BluetoothUtils;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.sdk.panel.common.utils.DialogUtil;
import com.tuya.sdk.panel.common.utils.FileUtil;
import com.tuya.sdk.panel.common.utils.MapUtil;
import com.tuya.sdk.panel.common.utils.PositionUtil;
import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.sdk.panel.common.utils.TuyaJniUtil;
import com.tuya.sdk.panel.component.topBar.OnPressedRightMemuListener;
import com.tuya.sdk.panel.component.topBar.TopBarFactory;
import com.tuya.sdk.panel.utils.Recorder;
import com.tuya.smart.R;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.common.utils.AESUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.mqtt.ITuyaMqttRetainChannelListener;
import com.tuya.smart.android.mqtt.MqttMessageBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.panel.api.ITuyaPressedRightMenuListener;
import com.tuya.smart.android.panel.reactnative.manager.presenter.PanelManagerPresenterFactory;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.api.ITuyaHome;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.panel.base.utils.PanelActivityParameterUtil;
import com.tuya.smart.panel.base.utils.TYRCTCommonUtil;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.syteno.stencil.utils.CheckPermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered under the name returned by getName, which JS uses to reach these methods. It
 * implements LifecycleEventListener to forward host resume, pause and destroy to the presenter,
 * and PermissionListener to receive the microphone permission result that startListening requests.
 */
public class TYRCTPanelManager extends ReactContextBaseJavaModule implements LifecycleEventListener, PermissionListener {
    private static final String TAG = "TYRCTPanelManager";
    /**
     * Created by getPanel only once an activity and an active catalyst instance exist, so it can
     * still be null after getPanel returns; onHostDestroy and onCatalystInstanceDestroy set it
     * back to null.
     */
    private RNPanelPresenter mPanelPresenter;
    private RNPanelBusiness mPanelBusiness;
    /**
     * Boxed so that null marks a value not yet read from the activity; after the first successful
     * read the cached value is reused for the module's lifetime.
     */
    private Long mHomeId;
    private Long mGroupId;
    private String mDeviceId;
    private Double lat;
    private Double lon;
    private Boolean isUniversalPanel;
    /**
     * A home id equal to this value makes getDeviceList report that there is no home instead of
     * querying one.
     */
    private final static long NONE_FAMILY_ID = 0;


    /**
     * Request code passed with the RECORD_AUDIO request and matched in onRequestPermissionsResult,
     * so results for other requests are ignored.
     */
    private static final int MUSIC_RECORD_AUDIO = 168;
    private Recorder mRecorder;
    /**
     * Kept from startListening because onRequestPermissionsResult needs the same instance to
     * evaluate the grant results.
     */
    private CheckPermissionUtils mPermissionUtils;
    /**
     * Gateway id to the sub-device activator started for it; activeSubDeviceWithGwId destroys any
     * earlier entry for the same id first, so it holds at most one activator per gateway.
     */
    private HashMap<String, ITuyaActivator> mActivatorMap = new HashMap<>();
    /**
     * Volatile because the SDK's MQTT listener path and the JS bridge thread can both touch it;
     * startConnectMqtt unregisters any previous listener before replacing it, so this module keeps
     * at most one registered.
     */
    private volatile ITuyaMqttRetainChannelListener mqttListener;

    public TYRCTPanelManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Read once from the current activity and cached; getConstants calls this while the constants
     * are built, so the activity parameters must be available by then.
     */
    public boolean isUniversalPanel() {
        if (isUniversalPanel == null) {
            isUniversalPanel = PanelActivityParameterUtil.isUniversalPanel(getCurrentActivity());
        }
        return isUniversalPanel;
    }

    /**
     * Unlike the other getters it reads the activity only when one exists; getLon and the id
     * getters pass the current activity through unchecked.
     */
    public double getLat() {
        if (lat == null && getCurrentActivity() != null) {
            lat = PanelActivityParameterUtil.getLat(getCurrentActivity());
        }
        return lat;
    }

    public double getLon() {
        if (lon == null) {
            lon = PanelActivityParameterUtil.getLon(getCurrentActivity());
        }
        return lon;
    }

    public long getHomeId() {
        if (mHomeId == null) {
            mHomeId = PanelActivityParameterUtil.getHomeId(getCurrentActivity());
        }
        return mHomeId;
    }

    public long getGroupId() {
        if (mGroupId == null) {
            mGroupId = PanelActivityParameterUtil.getGroupId(getCurrentActivity());
        }
        return mGroupId;
    }

    /**
     * Every device-specific request, encryption key lookup and presenter config in this module
     * derives from this cached id.
     */
    public String getDeviceId() {
        if (mDeviceId == null) {
            mDeviceId = PanelActivityParameterUtil.getDeviceId(getCurrentActivity());
        }
        return mDeviceId;
    }

    /**
     * One RNPanelBusiness is reused for every apiRequest and apiRNRequest call until
     * onCatalystInstanceDestroy calls its onDestroy and clears it.
     */
    private RNPanelBusiness getBusiness() {
        if (mPanelBusiness == null) {
            mPanelBusiness = new RNPanelBusiness();
        }
        return mPanelBusiness;
    }

    public String getName() {
        return "TYRCTPanelManager";
    }

    /**
     * Builds the constants JS sees at startup as {panelInfo: {isVDevice: false, isUniversalPanel},
     * lang: translations}; because getLang reads a file, this does disk I/O while the module is
     * set up.
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> panelMap = new HashMap<>();
        panelMap.put("isVDevice", false);
        panelMap.put("isUniversalPanel", isUniversalPanel());
        Map<String, Object> map = new HashMap<>();
        map.put("panelInfo", panelMap);
        map.put("lang", getLang());
        return map;

    }

    /**
     * Picks the device whose translations apply, then loads them. With a group id other than -1
     * and a group bean of type 0, an online member chosen by CommonUtil.getOnlineDev is used; any
     * other group, or no group, falls back to the panel's device. A missing device yields an empty
     * map.
     */
    private Map getLang() {
        HashMap<String, HashMap<String, Object>> map = new HashMap<>();
        DeviceBean deviceBean;
        if (getGroupId() != -1) {
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(getGroupId());
            if (groupBean != null && (groupBean.getType() == 0)) {
                deviceBean = CommonUtil.getOnlineDev(groupBean.getDeviceBeans());
            } else {
                deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(getDeviceId());

            }
        } else {
            deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(getDeviceId());
        }
        if (null == deviceBean) {
            return map;
        }
        long time = deviceBean.getI18nTime();
        String productId = deviceBean.getProductId();
        // A zero or negative i18n time means no translation file has been stored, so the empty map
        // is returned; the file name combines the product id and that time.
        if (time > 0) {
            String langObject = FileUtil.readTxtFile(TYRCTFileUtil.getI18nFileName(productId, time));
            // A parse failure is swallowed and the empty map from above is returned, so the panel
            // still starts without translations.
            try {
                map = JSONObject.parseObject(langObject, HashMap.class);
            } catch (Exception e) {
            }
        }
        return map;
    }


    /**
     * Returns null while there is no current activity or no active catalyst instance. Callers
     * either check for null or let the resulting NullPointerException reach their generic catch
     * block, which reports it to the error callback.
     */
    public RNPanelPresenter getPanel() {
        if (mPanelPresenter == null && getCurrentActivity() != null && getReactApplicationContext().hasActiveCatalystInstance()) {
            mPanelPresenter = PanelManagerPresenterFactory.getPanelPresenter(new PanelConfig.Builder()
                    .setDeviceID(getDeviceId())
                    .setGroupID(getGroupId())
                    .setHomeId(getHomeId())
                    .build(), getCurrentActivity());
            // The presenter needs the React context to emit events back to JS, so it is attached
            // immediately after creation.
            mPanelPresenter.setReactContext(getReactApplicationContext());
        }
        return mPanelPresenter;
    }


    /**
     * Asks the device to report one data point by id; the new value reaches JS outside this
     * callback, which only confirms the request. A missing "dpId" key makes getString throw
     * NoSuchKeyException, which the generic catch reports to errorCallback.
     */
    @ReactMethod
    public void getDpDataFromDevice(ReadableMap param, final Callback successCallback, final Callback errorCallback) {
        try {
            final String dpId = param.getString("dpId");
            getPanel().getDp(dpId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    errorCallback.invoke(TYRCTCommonUtil.toErrorResult(error));
                }

                @Override
                public void onSuccess() {
                    successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
                }
            });
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }


    }

    @ReactMethod
    public void getDpsWithDevId(String devId, ReadableArray param, final Callback successCallback, final Callback errorCallback) {
        // JS numbers arrive as a ReadableArray; each entry is read with getInt, so fractional ids
        // are truncated.
        List<Integer> dps = new ArrayList<>();
        for (int i = 0; i < param.size(); i++) {
            dps.add(param.getInt(i));
        }
        // A one-element array because the anonymous callback can only capture effectively final
        // locals. It counts invocations so that only the first success or error is forwarded,
        // since a React Native callback may be invoked only once.
        final int[] count = {0};
        RNPanelPresenter panel = getPanel();
        if (panel == null) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult("panel is not available"));
            return;
        }
        panel.getDpsInfo(dps, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                // Post-increment: the first call sees 0 and forwards; every later call of either
                // kind sees at least 1 and is dropped.
                if (count[0]++ == 0) {
                    errorCallback.invoke(TYRCTCommonUtil.toErrorResult(error));
                }

            }

            @Override
            public void onSuccess() {
                if (count[0]++ == 0) {
                    successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
                }
            }
        });
    }

    /**
     * Sends data point values to the device on the presenter's default route. "command" is a map
     * of dp id to value that is converted to a plain map and serialized to JSON; a missing
     * "command" or "option" key throws and is reported through errorCallback before anything is
     * sent.
     */
    @ReactMethod
    public void putDpData(ReadableMap param, final Callback successCallback, final Callback errorCallback) {
        try {


            ReadableMap command = param.getMap("command");
            int option = param.getInt("option");
            // Called before sending, with the caller's option value.
            playShakeAndVoice(option);
            final int[] count = {0};
            // The count guard keeps the JS callbacks to a single invocation even if the presenter
            // reports more than once for one send.
            getPanel().send(JSON.toJSONString(TYRCTCommonUtil.parseToMap(command)), new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (count[0]++ == 0) {
                        errorCallback.invoke(TYRCTCommonUtil.toErrorResult(error));
                    }

                }

                @Override
                public void onSuccess() {
                    if (count[0]++ == 0) {
                        successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
                    }
                }
            });
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }

    /**
     * Reports how a gateway can be reached, checking both flags first: online and local online
     * gives "all", only local gives "local", only online gives "mqtt", and neither, or an unknown
     * gwId, gives "none". Errors also go through successCallback as an error result, so JS must
     * inspect the value it receives.
     */
    @ReactMethod
    public void getPanelNetType(ReadableMap readableMap, Callback successCallback) {
        try {
            String gwId = readableMap.getString("gwId");
            DeviceBean dev = TuyaHomeSdk.getDataInstance().getDeviceBean(gwId);
            if (dev != null) {
                if (dev.getIsOnline() && dev.getIsLocalOnline()) {
                    successCallback.invoke("all");
                } else if (dev.getIsLocalOnline()) {
                    successCallback.invoke("local");
                } else if (dev.getIsOnline()) {
                    successCallback.invoke("mqtt");
                } else {
                    successCallback.invoke("none");
                }
            } else {
                successCallback.invoke("none");
            }

        } catch (IllegalViewOperationException e) {
            successCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            successCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }

    /**
     * Same flow as putDpData, but the presenter's sendByInternet sends the command over the cloud
     * route instead of the default one.
     */
    @ReactMethod
    public void putMqttDpData(ReadableMap param, final Callback successCallback, final Callback errorCallback) {
        try {

            ReadableMap command = param.getMap("command");
            int option = param.getInt("option");
            playShakeAndVoice(option);
            final int[] count = {0};
            getPanel().sendByInternet(JSON.toJSONString(TYRCTCommonUtil.parseToMap(command)), new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (count[0]++ == 0) {
                        errorCallback.invoke(TYRCTCommonUtil.toErrorResult(error));
                    }
                }

                @Override
                public void onSuccess() {
                    if (count[0]++ == 0) {
                        successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
                    }
                }
            });
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }

    /**
     * Same flow as putDpData, but the presenter's sendByIntranet sends the command over the local
     * network.
     */
    @ReactMethod
    public void putLocalDpData(ReadableMap param, final Callback successCallback, final Callback errorCallback) {
        try {

            ReadableMap command = param.getMap("command");
            int option = param.getInt("option");
            playShakeAndVoice(option);

            final int[] count = {0};
            getPanel().sendByIntranet(JSON.toJSONString(TYRCTCommonUtil.parseToMap(command)), new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    if (count[0]++ == 0) {
                        errorCallback.invoke(TYRCTCommonUtil.toErrorResult(error));
                    }
                }

                @Override
                public void onSuccess() {
                    if (count[0]++ == 0) {
                        successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
                    }
                }
            });
        } catch (IllegalViewOperationException e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }


    private void playShakeAndVoice(int option) {
    }

    /**
     * The native helper turns brightness and colour temperature into one packed ARGB int, which is
     * split into r, g and b with Color.red, green and blue. "w" is the input brightness passed
     * through unchanged, not derived from the colour.
     */
    @ReactMethod
    public void calculateWhiteModeColor(ReadableMap param, Callback callback) {
        try {

            int brightness = param.getInt("brightness");
            int temperature = param.getInt("temperature");
            int color = TuyaJniUtil.calculateColorByValueAndTemper(brightness, temperature);
            WritableMap rgb = Arguments.createMap();
            rgb.putInt("r", Color.red(color));
            rgb.putInt("g", Color.green(color));
            rgb.putInt("b", Color.blue(color));
            rgb.putInt("w", brightness);
            L.d(TAG, "color:" + color + ", r:" + Color.red(color) + ", g:" + Color.green(color) + ", b:" + Color.blue(color) + ", w" + brightness);
            callback.invoke(rgb);
        } catch (IllegalViewOperationException e) {
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }

    /**
     * The presenter builds the device description; a null presenter throws inside the try block
     * and is returned as an error result through the same callback.
     */
    @ReactMethod
    public void getDevInfo(ReadableMap param, Callback callback) {
        try {
            L.d(TAG, "getDevInformation");
            callback.invoke(getPanel().getDevInfo());
        } catch (IllegalViewOperationException e) {
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }

    /**
     * Fetches the device property map asynchronously and converts it to a WritableMap for JS;
     * checks the presenter up front so a missing panel gives a readable error instead of an
     * exception.
     */
    @ReactMethod
    public void getDevProperty(final Callback successCallback, final Callback errorCallback) {
        RNPanelPresenter panel = getPanel();
        if (panel == null) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult("panel is not available"));
            return;
        }
        panel.getDeviceProperty(new IPropertyCallback<Map>() {
            @Override
            public void onError(String code, String error) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult(error));
            }

            @Override
            public void onSuccess(Map result) {
                successCallback.invoke(TYRCTCommonUtil.parseToWritableMap(result));
            }
        });
    }

    @ReactMethod
    public void gotoDeviceWifiNetworkMonitor() {

    }

    /**
     * Resolves mesh node ids to sub-device names, returning {nodeId: {name}}. Each id is formatted
     * as at least two lowercase hex digits, for example 10 gives "0a", 255 gives "ff" and 300
     * gives "12c", because the mesh lookup is keyed by that text.
     */
    @ReactMethod
    public void getMeshDeviceInfoByNodeId(ReadableMap param, Callback successCallback, Callback errorCallback) {
        ArrayList<Object> nodeIdArray = TYRCTCommonUtil.parseToList(param.getArray("nodeIds"));
        Map<Integer, Object> returnMap = new HashMap<>();
        for (Object nodeId : nodeIdArray) {
            int nodeIdInt = ((Number) nodeId).intValue();
            String nodeIdString = String.format("%02x", nodeIdInt);

            // The mesh id comes from the panel's own device; if that device is unknown an empty
            // mesh id is used and the lookup below is expected to find nothing.
            DeviceBean mainDevice = TuyaHomeSdk.getDataInstance().getDeviceBean(getDeviceId());
            String meshId = "";
            if (mainDevice != null) {
                meshId = mainDevice.getMeshId();
            }


            DeviceBean deviceBean = TuyaHomeSdk.newBlueMeshDeviceInstance(meshId).getMeshSubDevBeanByNodeId(nodeIdString);

            // The first unknown node stops the whole call with an error, so JS gets either every
            // requested name or none of them.
            if (deviceBean == null) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult(nodeId + " device not exist"));
                return;
            }

            Map<String, Object> valueMap = new HashMap<>();
            valueMap.put("name", deviceBean.getName());
            returnMap.put(nodeIdInt, valueMap);
        }
        successCallback.invoke(TYRCTCommonUtil.parseToWritableMap(returnMap));

    }

    /**
     * Starts the system prompt that asks the user to turn Bluetooth on; with no current activity
     * the call is silently ignored.
     */
    @ReactMethod
    public void gotoBlePermissions() {
        if (getCurrentActivity() == null) {
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        getCurrentActivity().startActivity(enableBtIntent);
    }

    /**
     * "state" is true only when the device supports BLE and Bluetooth is enabled. Without a
     * current activity the method returns without invoking the callback, so JS receives no answer.
     */
    @ReactMethod
    public void getBleManagerState(Callback callback) {
        if (getCurrentActivity() == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        if (!BluetoothUtils.isBleSupported(getCurrentActivity())) {
            map.put("state", false);
        } else if (BluetoothUtils.isBluetoothEnabled()) {
            map.put("state", true);
        } else {
            map.put("state", false);
        }
        callback.invoke(TYRCTCommonUtil.parseToWritableMap(map));


    }

    /**
     * Saves one property as a code and value pair through the presenter; its result is only
     * success or failure, and no data comes back.
     */
    @ReactMethod
    public void setDevProperty(String code, String value, final Callback successCallback, final Callback errorCallback) {
        RNPanelPresenter panel = getPanel();
        if (panel == null) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult("panel is not available"));
            return;
        }
        panel.saveDeviceProperty(code, value, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult(error));
            }

            @Override
            public void onSuccess() {
                successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
            }
        });
    }

    /**
     * Forwards an arbitrary cloud API call from JS: "a" is the API name (required), "v" its
     * version (defaulting to "1.0") and "postData" an object whose non-null entries become post
     * fields. gwId and devId are then both set to the panel's device id, after the caller's
     * entries.
     */
    @ReactMethod
    public void apiRequest(ReadableMap params, final Callback successCallback, final Callback errorCallback) {
        HashMap<String, Object> paramMap = TYRCTCommonUtil.parseToMap(params);
        String api = (String) paramMap.get("a");
        // postData is serialized back to JSON text here so that apiParamsPutPostData can walk its
        // keys with fastjson.
        String postData = JSON.toJSONString(paramMap.get("postData"));
        String version = (String) paramMap.get("v");

        if (TextUtils.isEmpty(api)) {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult("Api is empty"));
            return;
        }

        if (TextUtils.isEmpty(version)) {
            version = "1.0";
        }

        ApiParams apiParams = new ApiParams(api, version);
        apiParamsPutPostData(postData, apiParams);

        // Unlike apiRNRequest, this path marks the request as an N4H5 request and adds bizType: 1
        // when the panel has a group id other than -1, else 0.
        apiParams.setIsN4H5Request(true);
        apiParams.setSessionRequire(true);
        apiParams.putPostData("gwId", getDeviceId());
        apiParams.putPostData("devId", getDeviceId());
        if (getGroupId() != -1) {
            apiParams.putPostData("bizType", 1);
        } else {
            apiParams.putPostData("bizType", 0);
        }
        // The home id scopes the request to the current home.
        apiParams.setGid(getHomeId());
        getBusiness().asyncRequest(apiParams, String.class, new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, String s, String s1) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult(s1));
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, String bizResult, String s1) {
                successCallback.invoke(bizResult);
            }
        });
    }

    /**
     * Copies each top-level key of the JSON text into the request, skipping null values; empty
     * text, or text that does not parse to an object, adds nothing. Nested objects are passed as
     * the fastjson values they parse to.
     */
    private void apiParamsPutPostData(String postData, ApiParams apiParams) {
        if (!TextUtils.isEmpty(postData)) {
            JSONObject jsonObject = JSONObject.parseObject(postData);
            if (jsonObject != null) {
                Set<String> keys = jsonObject.keySet();
                if (keys != null) {
                    for (String key : keys) {
                        Object o = jsonObject.get(key);
                        if (o != null) {
                            apiParams.putPostData(key, o);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists a gateway's sub-devices and converts each one with the presenter's getDevInfo. If the
     * presenter is null at callback time the resulting exception is thrown inside the SDK
     * callback, not inside this try block, so the catch here covers only errors raised before the
     * request is issued.
     */
    @ReactMethod
    public void getSubDeviceList(ReadableMap params, final Callback successCallback, final Callback errorCallback) {
        try {
            String devId = params.getString("devId");
            TuyaHomeSdk.getDataInstance().getSubDevList(devId, new ITuyaDataCallback<List<DeviceBean>>() {
                @Override
                public void onSuccess(List<DeviceBean> deviceBeans) {
                    if (successCallback != null) {
                        WritableArray writableArray = Arguments.createArray();
                        for (DeviceBean deviceBean : deviceBeans) {
                            writableArray.pushMap(getPanel().getDevInfo(deviceBean));
                        }
                        successCallback.invoke(writableArray);
                    }

                }

                @Override
                public void onError(String s, String s1) {
                    if (errorCallback != null) {
                        errorCallback.invoke(TYRCTCommonUtil.toErrorResult(s1));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCallback != null) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
            }
        }

    }

    /**
     * Removes the given device through a fresh device instance; null callbacks are tolerated on
     * every path.
     */
    @ReactMethod
    public void removeSubDevice(ReadableMap params, final Callback successCallback, final Callback errorCallback) {
        try {
            String devId = params.getString("devId");
            ITuyaDevice iTuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
            iTuyaDevice.removeDevice(new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    if (errorCallback != null) {
                        errorCallback.invoke(TYRCTCommonUtil.toErrorResult(s1));
                    }
                }

                @Override
                public void onSuccess() {
                    if (successCallback != null) {
                        successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCallback != null) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
            }
        }
    }


    /**
     * Renames the given device through a fresh device instance; the new name is sent as is, with
     * no length or empty check here.
     */
    @ReactMethod
    public void renameSubDeviceName(ReadableMap params, final Callback successCallback, final Callback errorCallback) {
        try {
            String devId = params.getString("devId");
            String name = params.getString("name");
            ITuyaDevice iTuyaDevice = TuyaHomeSdk.newDeviceInstance(devId);
            iTuyaDevice.renameDevice(name, new IResultCallback() {
                @Override
                public void onError(String s, String s1) {
                    if (errorCallback != null) {
                        errorCallback.invoke(TYRCTCommonUtil.toErrorResult(s1));
                    }
                }

                @Override
                public void onSuccess() {
                    if (successCallback != null) {
                        successCallback.invoke(TYRCTCommonUtil.toResult("TY_SUCCESS"));
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (errorCallback != null) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
            }
        }
    }


    /**
     * Cloud request that first checks the panel target still exists: either a group bean of type 0
     * or a device bean for the panel's device. The && binds tighter than ||, so the group type
     * check and the device check are alternatives; if neither holds, the error is "device is
     * removed".
     */
    @ReactMethod
    public void apiRNRequest(ReadableMap params, final Callback successCallback, final Callback errorCallback) {
        GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(getGroupId());

        if (groupBean != null && (groupBean.getType() == 0) || TuyaHomeSdk.getDataInstance().getDeviceBean(getDeviceId()) != null) {

            HashMap<String, Object> paramMap = TYRCTCommonUtil.parseToMap(params);
            String api = (String) paramMap.get("a");
            String postData = JSON.toJSONString(paramMap.get("postData"));
            String version = (String) paramMap.get("v");

            if (TextUtils.isEmpty(api)) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult("Api is empty"));
                return;
            }

            if (TextUtils.isEmpty(version)) {
                version = "1.0";
            }

            ApiParams apiParams = new ApiParams(api, version);
            // gwId and devId from the caller override the panel's device id when they are
            // non-empty strings.
            Object gwId = paramMap.get("gwId");
            if (gwId == null || TextUtils.isEmpty((String) gwId)) {
                apiParams.putPostData("gwId", getDeviceId());
            } else {
                apiParams.putPostData("gwId", gwId);
            }

            Object devId = paramMap.get("devId");

            if (devId == null || TextUtils.isEmpty((String) devId)) {
                apiParams.putPostData("devId", getDeviceId());
            } else {
                apiParams.putPostData("devId", devId);
            }

            // Here postData is copied after gwId and devId, the reverse of the order in
            // apiRequest.
            apiParamsPutPostData(postData, apiParams);
            apiParams.setGid(getHomeId());
            apiParams.setSessionRequire(true);

            getBusiness().asyncRequest(apiParams, String.class, new Business.ResultListener<String>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, String s, String s1) {
                    // Failures pass the whole BusinessResponse serialized as JSON, not the
                    // error-result shape the other methods use.
                    errorCallback.invoke(JSON.toJSONString(businessResponse));
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, String bizResult, String s1) {
                    successCallback.invoke(bizResult);
                }
            });
        } else {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult("device is removed"));
        }
    }

    /**
     * Opens the device's "more" screen through the top bar built from the current panel config.
     * Right-menu presses go to the listener registered on TuyaPanel at the moment this method
     * runs, and are dropped if none was registered.
     */
    @ReactMethod
    public void showDeviceMenu() {
        final ITuyaPressedRightMenuListener iTuyaRightListener = TuyaPanel.getInstance().getPressedRightMenuListener();
        OnPressedRightMemuListener listener = new OnPressedRightMemuListener() {
            @Override
            public void onPressedRightMenu(String devId) {
                if (iTuyaRightListener != null) {
                    iTuyaRightListener.onPressedRightMenu(devId);
                }
            }
        };
        TopBarFactory.getTopBar(new PanelConfig.Builder()
                .setDeviceID(getDeviceId())
                .setGroupID(getGroupId())
                .setHomeId(getHomeId())
                .build(), listener).gotoMoreActivity();

    }

    /**
     * Passes the alarm entries to the presenter as one JSON array string; a null array or missing
     * presenter makes this a no-op.
     */
    @ReactMethod
    public void goToAlarmListActivity(ReadableArray param) {
        if (null == param || getPanel() == null) return;
        getPanel().gotoAlarmActivity(JSONObject.toJSONString(TYRCTCommonUtil.parseToList(param)));
    }

    /**
     * Opens the data point alarm screen. "category" is required and non-empty; "repeat" defaults
     * to 0; the background colour defaults to 0 when "timerConfig" or "background" is absent or
     * Color.parseColor rejects the text. For example "#FF0000" gives opaque red, while "red1"
     * throws IllegalArgumentException and leaves 0.
     */
    @ReactMethod
    public void gotoDpAlarm(ReadableMap paramMap) {
        if (null != paramMap && getPanel() != null) {
            String taskName = "";
            try {
                taskName = paramMap.getString("category");
            } catch (NoSuchKeyException e) {
            }
            if (TextUtils.isEmpty(taskName)) {
                return;
            }
            int repeatMode = 0;
            try {
                repeatMode = paramMap.getInt("repeat");
            } catch (NoSuchKeyException e) {
            }
            int backgroundColor = 0;
            try {
                ReadableMap configMap = paramMap.getMap("timerConfig");
                String color = configMap.getString("background");
                backgroundColor = Color.parseColor(color);
            } catch (NoSuchKeyException e) {
            } catch (IllegalArgumentException e) {
            } catch (IndexOutOfBoundsException e) {
            }
            // "data" has no fallback: a missing key throws out of this method instead of using a
            // default.
            ReadableArray paramList = paramMap.getArray("data");
            getPanel().gotoDpAlarmActivity(JSONObject.toJSONString(TYRCTCommonUtil.parseToList(paramList)), taskName, repeatMode, backgroundColor);
        }
    }

    /**
     * Reads each {latitude, longitude} entry into a point and reverse-geocodes the whole list in
     * one request; a missing key throws before any lookup starts.
     */
    @ReactMethod
    public void evilTransform(ReadableArray array, final Callback callback) {
        int size = array.size();
        ArrayList<TuyaLatLonPoint> tuyaLatLonPoints = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            ReadableMap map = array.getMap(i);
            double latitude = map.getDouble("latitude");
            double longitude = map.getDouble("longitude");
            TuyaLatLonPoint tuyaLatLonPoint = new TuyaLatLonPoint();
            tuyaLatLonPoint.latitude = latitude;
            tuyaLatLonPoint.longitude = longitude;
            tuyaLatLonPoints.add(tuyaLatLonPoint);

        }
        getGeocodeLocation(callback, tuyaLatLonPoints);
    }

    /**
     * Reverse-geocodes the points with the current activity as context and answers on the single
     * callback: an array of {address, latitude, longitude, subAddress} on success, or an error
     * result. An empty or null result list counts as an error with the message "null".
     */
    private void getGeocodeLocation(final Callback callback, ArrayList<TuyaLatLonPoint> tuyaLatLonPoints) {
        OnTuyaGeocodeSearchListener listener = new OnTuyaGeocodeSearchListener() {

            @Override
            public void onTuyaRegeocodeSearched(List<TuyaLatLonAddress> list) {
                try {
                    WritableArray writableArray = Arguments.createArray();

                    if (list == null || list.isEmpty()) {
                        callback.invoke(TYRCTCommonUtil.toErrorResult("null"));
                        return;
                    }
                    for (TuyaLatLonAddress tuyaLatLonAddress:list){
                        WritableMap writableMap = Arguments.createMap();
                        writableMap.putString("address", tuyaLatLonAddress.address);
                        writableMap.putDouble("latitude", tuyaLatLonAddress.latitude);
                        writableMap.putDouble("longitude", tuyaLatLonAddress.longitude);
                        writableMap.putString("subAddress", tuyaLatLonAddress.subAddress);
                        writableArray.pushMap(writableMap);
                    }
                    callback.invoke(writableArray);
                } catch (Exception e) {
                    callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
                }
            }

            @Override
            public void onTuyaRegeocodeError(Exception e) {
                callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
            }
        };

        AndroidGeoCodeSearch geoCodeSearch = new AndroidGeoCodeSearch();
        geoCodeSearch.getLocationAddress(getCurrentActivity(), tuyaLatLonPoints, listener);
    }


    /**
     * Distance between two {latitude, longitude} maps, returned to JS as a float. MapUtil receives
     * the new location first and the old one second; missing maps or keys end in the catch block
     * and come back as an error result.
     */
    @ReactMethod
    public void calculationDistance(ReadableMap params, final Callback callback) {
        LatLngBean oldLocation;
        LatLngBean newLocation;

        try {
            oldLocation = getLatLng(params.getMap("oldLocation"));
            newLocation = getLatLng(params.getMap("newLocation"));
            float distance = MapUtil.calculateLineDistance(newLocation, oldLocation);
            callback.invoke(distance);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }

    /**
     * Static, so it uses no module state; getDouble throws when either key is missing, which
     * callers catch.
     */
    @NonNull
    public static LatLngBean getLatLng(ReadableMap newLocation) {
        return new LatLngBean(newLocation.getDouble("latitude"), newLocation.getDouble("longitude"));
    }

    /**
     * Ignores params and reverse-geocodes the coordinates cached from the activity parameters.
     * getLat and getLon run before the activity check; when there is no activity the method
     * returns without invoking the callback.
     */
    @ReactMethod
    public void updateLocation(ReadableMap params, final Callback callback) {
        try {

            TuyaLatLonPoint point = new TuyaLatLonPoint();
            point.latitude = getLat();
            point.longitude = getLon();

            ArrayList<TuyaLatLonPoint> tuyaLatLonPoints = new ArrayList<>();
            tuyaLatLonPoints.add(point);
            if (getCurrentActivity() == null) {
                return;
            }
            getGeocodeLocation(callback, tuyaLatLonPoints);
        } catch (IllegalViewOperationException e) {
            e.printStackTrace();
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        } catch (Exception e) {
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }
    }

    /**
     * Converts a GCJ-02 coordinate to WGS-84 and returns it as {latitude, longitude}; missing keys
     * are reported as an error result.
     */
    @ReactMethod
    public void gcj02ToWgs84Location(ReadableMap readableMap, final Callback callback) {
        try {
            double latitude = readableMap.getDouble("latitude");
            double longitude = readableMap.getDouble("longitude");
            PositionUtil.Gps gps = PositionUtil.gcj_To_Gps84(latitude, longitude);
            WritableMap map = Arguments.createMap();
            map.putDouble("latitude", gps.getWgLat());
            map.putDouble("longitude", gps.getWgLon());
            callback.invoke(map);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(TYRCTCommonUtil.toErrorResult(e.getMessage()));
        }

    }

    /**
     * Starts microphone listening, asking for RECORD_AUDIO first if needed. The request goes
     * through PermissionAwareActivity with this module as listener, so the answer arrives in
     * onRequestPermissionsResult. Below Android M, or when the activity is not permission-aware, a
     * missing permission means nothing happens.
     */
    @ReactMethod
    public void startListening() {
        if (getCurrentActivity() == null) {
            return;
        }
        mPermissionUtils = new CheckPermissionUtils(getCurrentActivity());
        if (mPermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            gotoRecorder();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permission = {Manifest.permission.RECORD_AUDIO};
                if (getCurrentActivity() instanceof PermissionAwareActivity) {
                    ((PermissionAwareActivity) getCurrentActivity()).requestPermissions(permission, MUSIC_RECORD_AUDIO, this);
                }
            }
        }
    }

    /**
     * Creates the Recorder on first use and reuses it later; failures are only printed, so JS is
     * not told when listening fails to start.
     */
    private void gotoRecorder() {
        try {
            if (mRecorder == null) {
                mRecorder = new Recorder();
            }
            mRecorder.startListening(getReactApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true in most cases, which tells React Native the listener can be removed. It returns
     * false only when the permission is refused and there is no activity to show the refusal
     * dialog on.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        if (requestCode == MUSIC_RECORD_AUDIO) {
            if (mPermissionUtils != null && mPermissionUtils.onRequestPermissionsResult(permission, grantResults)) {
                gotoRecorder();
            } else {
                if (getCurrentActivity() == null) {
                    return false;
                }
                // The refusal message is formatted with the app's name; the dialog's click handler
                // is empty, so tapping it only dismisses it.
                String tip = CommonUtil.formatString(getCurrentActivity().getResources().getString(R.string.record_failure), AppUtils.getAppName(getCurrentActivity()));
                DialogUtil.simpleSmartDialog(getCurrentActivity(), tip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
            }
        }
        return true;
    }

    /**
     * Safe to call before startListening: with no recorder there is nothing to stop, and
     * exceptions are only printed.
     */
    @ReactMethod
    public void stopListening() {
        try {
            if (mRecorder != null) {
                mRecorder.stopListening();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the current home's devices as flat maps. "pcc" carries the category and "meshId" the
     * parent id. Each device must have a product bean, because capability is read from it without
     * a null check.
     */
    @ReactMethod
    public void getDeviceList(final Callback successCallback, final Callback errorCallback) {
        if (getHomeId() != NONE_FAMILY_ID) {
            ITuyaHome tuyaHome = TuyaHomeSdk.newHomeInstance(getHomeId());
            if (tuyaHome.getHomeBean() == null) {
                errorCallback.invoke(TYRCTCommonUtil.toErrorResult("homebean not exit"));
                return;
            }
            List<DeviceBean> devList = tuyaHome.getHomeBean().getDeviceList();
            WritableArray writableArray = Arguments.createArray();
            for (DeviceBean bean : devList) {
                WritableMap map = Arguments.createMap();
                map.putString("devId", bean.getDevId());
                map.putString("name", bean.getName());
                map.putString("pcc", bean.getCategory());
                map.putString("iconUrl", bean.getIconUrl());
                map.putString("nodeId", bean.getNodeId());
                map.putBoolean("isOnline", bean.getIsOnline());
                map.putInt("capability", bean.getProductBean().getCapability());
                map.putString("meshId", bean.getParentId());
                map.putString("productId", bean.getProductId());
                map.putString("uuid", bean.getUuid());
                writableArray.pushMap(map);
            }
            successCallback.invoke(writableArray);
        } else {
            errorCallback.invoke(TYRCTCommonUtil.toErrorResult("home not exit"));
        }
    }


    /**
     * Encrypts with the local key of the panel's device, or of its mesh parent when the device has
     * a mesh id. If the device or that parent is unknown, the callback is never invoked; an empty
     * key or an encryption failure yields "".
     */
    @ReactMethod
    public void aes128EncryptedStringWithPassword(String password, Callback callback) {


        DeviceBean bean = TuyaHomeSdk.getDataInstance().getDeviceBean(getDeviceId());
        if (bean != null) {
            if (bean.getMeshId() == null || bean.getMeshId().length() <= 0) {
                callback.invoke(encryptString(password, bean.getLocalKey()));
            } else {
                DeviceBean zigBeeBean = TuyaHomeSdk.getDataInstance().getDeviceBean(bean.getMeshId());

                if (zigBeeBean != null) {
                    callback.invoke(encryptString(password, zigBeeBean.getLocalKey()));
                }
            }
        }


    }

    /**
     * Mirror of the encrypt method, but a mesh device whose parent is unknown falls back to its
     * own local key. Only an unknown panel device leaves the callback uninvoked.
     */
    @ReactMethod
    public void aes128DecryptedStringWithPassword(String password, Callback callback) {
        DeviceBean bean = TuyaHomeSdk.getDataInstance().getDeviceBean(getDeviceId());
        if (bean != null) {
            if (bean.getMeshId() != null && bean.getMeshId().length() > 0) {
                DeviceBean zigBeeBean = TuyaHomeSdk.getDataInstance().getDeviceBean(bean.getMeshId());

                if (zigBeeBean != null) {
                    callback.invoke(decryptString(password, zigBeeBean.getLocalKey()));
                } else {
                    callback.invoke(decryptString(password, bean.getLocalKey()));
                }

            } else {
                callback.invoke(decryptString(password, bean.getLocalKey()));
            }
        }
    }


    @ReactMethod
    public void postBleChannelCommand(String command, Callback success, Callback fail) {
    }

    /**
     * Replaces any earlier listener, so repeated calls never leave two registered. Only messages
     * with protocol 501 are forwarded, as the "speakerMqttEventData" event carrying the message's
     * nested "data" object.
     */
    @ReactMethod
    public void startConnectMqtt() {
        if (mqttListener != null) {
            TuyaHomeSdk.getMqttChannelInstance().unRegisterMqttRetainChannelListener(mqttListener);
        }
        mqttListener = new ITuyaMqttRetainChannelListener() {

            @Override
            public void onMessageReceived(MqttMessageBean bean) {

                if (bean.getProtocol() == 501) {
                    TYRCTCommonUtil.sendEvent(getReactApplicationContext(), "speakerMqttEventData", TYRCTCommonUtil.parseToWritableMap(bean.getData().getJSONObject("data")));
                }
            }
        };
        TuyaHomeSdk.getMqttChannelInstance().registerMqttRetainChannelListener(mqttListener);
    }

    /**
     * Unregisters and clears the listener, so a later startConnectMqtt starts clean; it does
     * nothing if none is registered.
     */
    @ReactMethod
    public void stopConnectMqtt() {
        if (mqttListener != null) {
            TuyaHomeSdk.getMqttChannelInstance().unRegisterMqttRetainChannelListener(mqttListener);
            mqttListener = null;
        }
    }

    /**
     * Returns the current home's rooms as {roomId, name}, with the room id turned into a string. A
     * missing home bean and an empty room list are reported with different messages.
     */
    @ReactMethod
    public void getRoomsInCurrentHome(final Callback successCallback, final Callback failCallback) {
        String errorCode = "can not get server";

        WritableArray arrays = Arguments.createArray();
        ITuyaHome current = TuyaHomeSdk.newHomeInstance(getHomeId());


        if (current != null && current.getHomeBean() != null) {
            HomeBean homeBean = current.getHomeBean();
            List<RoomBean> roomBeans = homeBean.getRooms();
            if (roomBeans != null && roomBeans.size() > 0) {
                for (RoomBean room : roomBeans) {
                    WritableMap map = Arguments.createMap();
                    map.putString("roomId", "" + room.getRoomId());
                    map.putString("name", room.getName());
                    arrays.pushMap(map);
                }
                successCallback.invoke(arrays);
            } else {
                errorCode = "can not get room data";
                failCallback.invoke(TYRCTCommonUtil.toErrorResult(errorCode));

            }

        } else {
            failCallback.invoke(TYRCTCommonUtil.toErrorResult(errorCode));
        }


    }

    /**
     * Opens another device's panel in the current home using the load callback held by TuyaPanel;
     * an empty id is ignored.
     */
    @ReactMethod
    public void pushToNextPageWithDeviceId(String deviceID) {
        if (TextUtils.isEmpty(deviceID)) return;

        TuyaPanel.getInstance().gotoPanelViewControllerWithDevice(getCurrentActivity(), getHomeId(), deviceID, TuyaPanel.getInstance().getTuyaPanelLoadCallback());
    }

    /**
     * Starts sub-device pairing on a gateway. Each device found is emitted as an
     * "activatorDidReceiveDevice" event, with an empty map if the presenter or device is missing;
     * errors and steps are ignored. An empty gateway id calls fail with no arguments.
     */
    @ReactMethod
    public void activeSubDeviceWithGwId(String gwID, Callback success, Callback fail) {
        if (!TextUtils.isEmpty(gwID)) {

            // Destroys and forgets any activator already running for this gateway before a new one
            // starts, so only one per gateway is active.
            if (mActivatorMap.get(gwID) != null) {
                mActivatorMap.get(gwID).onDestroy();
                mActivatorMap.remove(gwID);
            }

            long ZIGBEE_CONFIG_TEMOUT = 120;
            TuyaGwSubDevActivatorBuilder builder = new TuyaGwSubDevActivatorBuilder()
                    .setDevId(gwID)
                    .setTimeOut(ZIGBEE_CONFIG_TEMOUT)
                    .setListener(new ITuyaSmartActivatorListener() {
                        @Override
                        public void onError(String errorCode, String errorMsg) {

                        }

                        @Override
                        public void onActiveSuccess(DeviceBean devResp) {
                            WritableMap map = Arguments.createMap();

                            if (getPanel() != null && devResp != null) {
                                map = getPanel().getDevInfo(devResp);
                            }
                            TYRCTCommonUtil.sendEvent(getReactApplicationContext(), "activatorDidReceiveDevice", map);
                        }

                        @Override
                        public void onStep(String step, Object data) {

                        }
                    });


            ITuyaActivator tuyaActivator = TuyaHomeSdk.getActivatorInstance().newTuyaGwActivator().newSubDevActivator(builder);

            // Started before it is stored; stopActiveSubDeviceWithGwId and
            // onCatalystInstanceDestroy find it through the map.
            tuyaActivator.start();
            mActivatorMap.put(gwID, tuyaActivator);
        } else {
            if (fail != null) {
                fail.invoke();
            }
        }
    }

    /**
     * A known activator is stopped but stays in the map, so a later activeSubDeviceWithGwId still
     * destroys it. For an unknown gateway a listener-less activator is built only to send the
     * stop, then stored so teardown reaches it too.
     */
    @ReactMethod
    public void stopActiveSubDeviceWithGwId(String gwID) {
        if (mActivatorMap.get(gwID) != null) {
            mActivatorMap.get(gwID).stop();
        } else {
            long ZIGBEE_CONFIG_TEMOUT = 120;
            TuyaGwSubDevActivatorBuilder builder = new TuyaGwSubDevActivatorBuilder()
                    .setDevId(gwID)
                    .setTimeOut(ZIGBEE_CONFIG_TEMOUT);


            ITuyaActivator tuyaActivator = TuyaHomeSdk.getActivatorInstance().newTuyaGwActivator().newSubDevActivator(builder);

            tuyaActivator.stop();
            mActivatorMap.put(gwID, tuyaActivator);

        }
    }


    /**
     * Answers with (null, info) in error-first form; the info holds isVDevice and the same
     * translations that getLang loads for getConstants.
     */
    @ReactMethod
    public void getPanelInfo(Callback callback) {
        Map<String, Object> panelMap = new HashMap<>();
        panelMap.put("isVDevice", false);
        panelMap.put("lang", getLang());
        Arguments.makeNativeMap(panelMap);
        if (callback != null) {
            callback.invoke(null, Arguments.makeNativeMap(panelMap));
        }

    }


    /**
     * AES with the local key's bytes in the platform default charset; returns "" when the key is
     * empty or encryption throws, so callers cannot tell a failure from empty output.
     */
    public String encryptString(String plainText, String localKey) {
        String result = "";
        if (!TextUtils.isEmpty(localKey)) {

            AESUtil aes = new AESUtil();
            aes.setALGO("AES");
            aes.setKeyValue(localKey.getBytes());
            try {
                result = aes.encrypt(plainText);
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Same key handling as encryptString; "" also covers ciphertext that fails to decrypt.
     */
    public String decryptString(String cipherText, String localKey) {
        String result = "";
        if (!TextUtils.isEmpty(localKey)) {
            AESUtil aes = new AESUtil();
            aes.setALGO("AES");
            aes.setKeyValue(localKey.getBytes());
            try {
                result = aes.decrypt(cipherText);
            } catch (Exception e) {

            }
        }

        return result;
    }

    /**
     * Releases everything this module created. The recorder stops; the business object and
     * presenter are destroyed and cleared, so a presenter already cleared by onHostDestroy is
     * skipped. The MQTT listener is unregistered and every stored activator is destroyed.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();

        if (mRecorder != null) {
            mRecorder.stopListening();
        }

        if (mPanelBusiness != null) {
            mPanelBusiness.onDestroy();
            mPanelBusiness = null;
        }

        if (mPanelPresenter != null) {
            mPanelPresenter.onDestroy();
            mPanelPresenter = null;
        }

        if (mqttListener != null) {
            TuyaHomeSdk.getMqttChannelInstance().unRegisterMqttRetainChannelListener(mqttListener);
        }
        for (Map.Entry<String, ITuyaActivator> item : mActivatorMap.entrySet()) {
            item.getValue().onDestroy();
        }
    }

    /**
     * Registers for host lifecycle events; without this the onHost methods below are never called.
     */
    @Override
    public void initialize() {
        getReactApplicationContext().addLifecycleEventListener(this);
    }


    /**
     * Forwards only to an existing presenter; resume and pause never create one.
     */
    @Override
    public void onHostResume() {
        if (mPanelPresenter != null) {
            mPanelPresenter.onResume();
        }
    }

    @Override
    public void onHostPause() {
        if (mPanelPresenter != null) {
            mPanelPresenter.onPause();
        }
    }

    @Override
    public void onHostDestroy() {
        if (mPanelPresenter != null) {
            mPanelPresenter.onDestroy();
            // Destroyed once: onCatalystInstanceDestroy, which follows, must not destroy it again.
            mPanelPresenter = null;
        }
    }
}
