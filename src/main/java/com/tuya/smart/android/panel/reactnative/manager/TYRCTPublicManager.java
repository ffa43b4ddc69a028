/*
 * Exposes phone, UI and sharing helpers to React Native panel scripts as a native module
 * registered under the name TYRCTPublicManager. Most @ReactMethod calls act on the current
 * activity and return early when it is null or finishing, so any callback they take is then never
 * invoked. Battery and broadcast-receiver calls go through a presenter that is built lazily and
 * released in onCatalystInstanceDestroy. Latitude, longitude and device id are read from the
 * activity once and cached. getConstants and getMobileInfo build two overlapping device-info maps
 * from these values plus user, region and time data.
 */
package com.tuya.smart.android.panel.reactnative.manager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.tuya.sdk.panel.base.presenter.TYRCTPublicPresenter;
import com.tuya.sdk.panel.base.presenter.TuyaPanel;
import com.tuya.sdk.panel.common.utils.AppUtils;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.sdk.panel.common.utils.DialogUtil;
import com.tuya.sdk.panel.common.utils.NewDialogUtil;
import com.tuya.sdk.panel.common.utils.SharedPreferencesUtils;
import com.tuya.sdk.panel.component.adapter.SimpleListAdapter;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.common.utils.WiFiUtil;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.android.panel.TuyaPanelSDK;
import com.tuya.smart.android.panel.api.ITuyaOpenUrlListener;
import com.tuya.smart.android.panel.utils.ProgressUtil;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.panel.base.utils.PanelActivityParameterUtil;
import com.tuya.smart.panel.base.utils.PanelUtils;
import com.tuya.smart.panel.base.utils.TYRCTCommonUtil;
import com.tuya.smart.rnplugin.rnpluginapi.RNAPIUtil;
import com.syteno.stencil.utils.CheckPermissionUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The presenter and cached values are per module instance. They live until the catalyst instance
 * is destroyed.
 */
public class TYRCTPublicManager extends ReactContextBaseJavaModule {
    private static final String TAG = "TYRCTPublicManager";

    /**
     * Cached by getDeviceId on first use. Null means the id has not been read yet.
     */
    private String mDeviceId;
    /**
     * Created by getPresenter and cleared in onCatalystInstanceDestroy. It is null before the
     * first successful creation and again after release.
     */
    private TYRCTPublicPresenter mPresenter;
    /**
     * Boxed so that null can mean "not loaded yet". getLat and getLon fill these once and never
     * refresh them.
     */
    private Double lat;
    private Double lon;

    public TYRCTPublicManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Builds the presenter only when an activity exists and the bridge has an active catalyst
     * instance. Otherwise it returns null and tries again on the next call, so every caller must
     * check for null.
     */
    public TYRCTPublicPresenter getPresenter() {
        if (mPresenter == null) {
            if (getCurrentActivity() != null && getReactApplicationContext().hasActiveCatalystInstance()) {
                mPresenter = new TYRCTPublicPresenter(getCurrentActivity());
            }
        }
        return mPresenter;
    }

    @ReactMethod
    public void registerReceiver(String type) {
        TYRCTPublicPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.registerReceiver(type);
        }
    }

    @ReactMethod
    public void unregisterReceiver(String type) {
        TYRCTPublicPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.unregisterReceiver(type);
        }
    }

    @ReactMethod
    public void battery(Callback callback) {
        TYRCTPublicPresenter presenter = getPresenter();
        if (presenter == null) {
            return;
        }
        // Registers the battery receiver before reading the charge percent from the presenter's
        // info. When no presenter can be built, the callback is never invoked.
        presenter.registerReceiver("receiver_battery");
        callback.invoke(presenter.getInfo().getPercent());
    }

    @ReactMethod
    public void screenAlwaysOn(boolean alwaysOn) {
        TYRCTPublicPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.cpuAlwaysOn(alwaysOn);
        }
    }

    @ReactMethod
    public void deviceIsCharging(Callback callback) {
        TYRCTPublicPresenter presenter = getPresenter();
        if (presenter == null) {
            return;
        }
        // Uses the same receiver registration as battery, then reports the charging flag from the
        // presenter's info.
        presenter.registerReceiver("receiver_battery");
        callback.invoke(presenter.getInfo().isCharge());
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>(8);
        Map<String, Object> mobileInfoMap = new HashMap<>(16);
        mobileInfoMap.put("os", "Android");
        mobileInfoMap.put("appVersion", AppUtils.getVersionName(getReactApplicationContext()));

        mobileInfoMap.put("osSystem", Build.VERSION.RELEASE);
        mobileInfoMap.put("lat", getLat());
        mobileInfoMap.put("lon", getLon());
        mobileInfoMap.put("lang", TuyaUtil.getLang(getReactApplicationContext()));
        mobileInfoMap.put("ele", "");
        mobileInfoMap.put("platform", Build.MODEL);
        mobileInfoMap.put("ttid", "panel-sdk");
        mobileInfoMap.put("countryCode", CommonUtil.getCountryCode(getReactApplicationContext(), ""));

        User user = TuyaHomeSdk.getUserInstance().getUser();
        if (user != null) {
            mobileInfoMap.put("phoneCode", user.getPhoneCode());
            // celsius is false only when the user's temp unit equals 2; for example, 1 gives true.
            // With no logged-in user, both phoneCode and celsius are absent.
            mobileInfoMap.put("celsius", user.getTempUnit() != 2);
        }
        mobileInfoMap.put("service", TuyaSmartNetWork.getRegion());

        mobileInfoMap.put("appRnVersion", RNAPIUtil.getAPPRNVersion());
        // googleMap is true whenever CommonUtil.isChina reports false.
        mobileInfoMap.put("googleMap", !(CommonUtil.isChina(getReactApplicationContext())));
        // This is the stored icon-font name mapping, or an empty string if nothing was saved.
        mobileInfoMap.put("iconfontNameMap", SharedPreferencesUtils.getParam("fonts_icon_name", ""));
        mobileInfoMap.put("t", TimeStampManager.instance().getCurrentTimeStamp());
        constants.put("mobileInfo", mobileInfoMap);
        return constants;
    }

    @ReactMethod
    public void getNetworkType(Callback callback) {
        WritableMap map = Arguments.createMap();

        // The network type is computed for the panel's device id, which is read from the activity
        // on the first call and then cached.
        map.putString("type", PanelUtils.getNetworkType(getReactApplicationContext(), getDeviceId()));
        callback.invoke(map);
    }

    /**
     * @param param title String
     *              dimAmount Float
     *              alpha Float
     */
    @ReactMethod
    public void showLoading(final ReadableMap param) {
        // The work is posted to the UI queue thread because showing the progress dialog is a view
        // operation, and the bridge calls @ReactMethod methods off the UI thread.
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                if (param.hasKey("title")) {
                    ProgressUtil.showLoading(getCurrentActivity(), param.getString("title"));
                } else {
                    ProgressUtil.showLoading(getCurrentActivity(), "");
                }
                // Missing keys fall back to an empty title, dimAmount 0.3 and alpha 0.6. For
                // example, {dimAmount: 0.5} ends in setAlpha(0.5, 0.6).
                float dimAmount = 0.3f;
                if (param.hasKey("dimAmount")) {
                    dimAmount = (float) param.getDouble("dimAmount");
                }
                float alpha = 0.6f;
                if (param.hasKey("alpha")) {
                    alpha = (float) param.getDouble("alpha");
                }
                ProgressUtil.setAlpha(dimAmount, alpha);
            }
        });

    }

    @ReactMethod
    public void hideLoading() {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        // Hiding is posted to the activity's UI thread. It is skipped entirely when the activity
        // is gone or already finishing.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.hideLoading();
            }
        });
    }

    @ReactMethod
    public void back() {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        getCurrentActivity().finish();
        // overridePendingTransition must come right after finish() so that the slide animation
        // applies to this closing activity.
        getCurrentActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @ReactMethod
    public void jumpTo(String url) {
        // Routing is left entirely to the host app's listener. When no listener is registered, the
        // URL is dropped.
        ITuyaOpenUrlListener openUrlListener = TuyaPanel.getInstance().getOpenUrlListener();
        if (openUrlListener != null) {
            openUrlListener.handleOpenURLString(url);
        }
    }

    @ReactMethod
    public void jumpToRNActivity(long homeId, long groupId, String devId) {
        // A positive groupId opens the group panel and ignores devId. Zero or a negative value
        // opens the device panel; for example, (home, 0, "abc") opens device abc. Both paths reuse
        // the SDK's registered load callback.
        if (groupId > 0) {
            TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithGroup(getCurrentActivity(), homeId, groupId,
                    TuyaPanelSDK.getPanelInstance().getTuyaPanelLoadCallback());
        } else {
            TuyaPanelSDK.getPanelInstance().gotoPanelViewControllerWithDevice(getCurrentActivity(), homeId, devId,
                    TuyaPanelSDK.getPanelInstance().getTuyaPanelLoadCallback());
        }
    }

    @ReactMethod
    public void setSystemBarColor(final String color) {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtil.initSystemBarColor(getCurrentActivity(), color, false);
            }
        });
    }

    @ReactMethod
    public void getMobileInfo(Callback callback) {

        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }

        // Holds the same fields as getConstants except googleMap and iconfontNameMap. It is
        // rebuilt on every call, so t and the user data are current.
        WritableMap mobileInfoMap = Arguments.createMap();
        mobileInfoMap.putString("os", "Android");
        mobileInfoMap.putString("appVersion", AppUtils.getVersionName(getCurrentActivity()));

        mobileInfoMap.putString("osSystem", Build.VERSION.RELEASE);
        mobileInfoMap.putDouble("lat", getLat());
        mobileInfoMap.putDouble("lon", getLon());
        mobileInfoMap.putString("lang", TuyaUtil.getLang(getCurrentActivity()));
        mobileInfoMap.putString("ele", "");
        mobileInfoMap.putString("platform", Build.MODEL);
        mobileInfoMap.putString("ttid", "panel-sdk");
        User user = TuyaHomeSdk.getUserInstance().getUser();
        if (user != null) {
            mobileInfoMap.putString("phoneCode", user.getPhoneCode());
            mobileInfoMap.putBoolean("celsius", (user.getTempUnit() != 2));
        }

        mobileInfoMap.putString("countryCode", CommonUtil.getCountryCode(getCurrentActivity(), ""));
        mobileInfoMap.putString("service", TuyaSmartNetWork.getRegion());

        mobileInfoMap.putString("appRnVersion", RNAPIUtil.getAPPRNVersion());
        mobileInfoMap.putDouble("t", TimeStampManager.instance().getCurrentTimeStamp());

        callback.invoke(mobileInfoMap);

    }

    @ReactMethod
    public void showPromptDialog(String title, String hint, String text, final Callback confirmCallback, final Callback cancelCallback) {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        // Both buttons dismiss the dialog before calling back. Confirm passes the entered text,
        // and cancel passes nothing.
        DialogUtil.simpleInputDialog(getCurrentActivity(), title, hint, text, false, new DialogUtil.SimpleInputDialogInterface() {
                    @Override
                    public void onPositive(DialogInterface dialog, String output) {
                        dialog.dismiss();
                        confirmCallback.invoke(output);
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                        cancelCallback.invoke();
                    }
                }
        );
    }

    @ReactMethod
    public void bottomListDialog(ReadableArray dialogList, String startStr, final Callback confirmCallback) {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        LayoutInflater mInflater = (LayoutInflater) getCurrentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds a full-screen bottom sheet from dialog_bottom_list. The adapter receives the
        // items parsed from the JS array together with startStr.
        ViewGroup contentVG = (ViewGroup) mInflater.inflate(R.layout.dialog_bottom_list, null);
        final Dialog pDialog = new Dialog(getCurrentActivity(), R.style.Theme_CustomDialog_Fullscreen_Animation);
        final ListView listView = contentVG.findViewById(R.id.list_view);
        final SimpleListAdapter adapter = new SimpleListAdapter(getCurrentActivity());
        adapter.setData(TYRCTCommonUtil.parseToList(dialogList), startStr);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                pDialog.dismiss();
                Object item = adapter.getItem(position);
                // Only String items are returned to JS. Any other item type just closes the
                // dialog.
                if (item instanceof String && null != confirmCallback) {
                    confirmCallback.invoke((String) item);
                }
            }
        });
        // Cancel only dismisses the dialog and calls no callback, so JS receives nothing in that
        // case.
        contentVG.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pDialog.dismiss();
            }
        });
        NewDialogUtil.customBottomDialog(
                pDialog,
                contentVG,
                getCurrentActivity()
        );
    }

    @ReactMethod
    public void is24Hour(Callback callback) {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        ContentResolver cv = getCurrentActivity().getContentResolver();
        String strTimeFormat = android.provider.Settings.System.getString(cv, android.provider.Settings.System.TIME_12_24);
        // The setting is null when it was never set, which counts as 12-hour. Only the exact value
        // "24" gives true.
        boolean is24Hour = strTimeFormat != null && strTimeFormat.equals("24");
        callback.invoke(is24Hour);
    }

    @ReactMethod
    public void showEditDialog(String title, String editString, final Callback confirmCallback, final Callback cancelCallback) {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        NewDialogUtil.showEditDialog(
                getCurrentActivity(),
                editString,
                title,
                new NewDialogUtil.ConfirmAndCancelWithEditTextListener() {
                    @Override
                    public void cancel() {
                        // Both branches close the dialog through NewDialogUtil's shared dialog
                        // before handing the result to JS.
                        NewDialogUtil.cancelDialog();
                        cancelCallback.invoke();
                    }

                    @Override
                    public void confirm(String editValue) {
                        NewDialogUtil.cancelDialog();
                        confirmCallback.invoke(editValue);
                    }
                }
        );
    }

    @ReactMethod
    public void shareMsg(ReadableMap readableObject) {
        // Builds an ACTION_SEND intent. It shares an image only when imagePath names an existing
        // regular file that can be turned into a Uri; otherwise it sends plain text.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String path = "";
        if (readableObject.hasKey("imagePath")) {
            path = readableObject.getString("imagePath");
        }
        if (path ==null|| path.equals("")) {
            intent.setType("text/plain");
        } else {
            path = path.replace("file://", "");
            File file = new File(path);
            // 分享的是照片/视频
            if (!file.exists() || !file.isFile()) {
                intent.setType("text/plain");
            } else {
                intent.setType("image/jpg");
                try {
                    Uri u = fromFile(getCurrentActivity(), file);
                    intent.putExtra(Intent.EXTRA_STREAM, u);
                } catch (Exception e) {
                    // If no Uri can be made, the intent falls back to text/plain and carries no
                    // stream.
                    intent.setType("text/plain");
                }
            }
        }

        // 是否需要添加文字信息
        if (readableObject.hasKey("text")) {
            intent.putExtra(Intent.EXTRA_TEXT, readableObject.getString("text"));
        }
        // url is written to the same EXTRA_TEXT key after text, so when both are given only url is
        // sent.
        if (readableObject.hasKey("url")) {
            intent.putExtra(Intent.EXTRA_TEXT, readableObject.getString("url"));
        }
        try {
            // The NEW_TASK flag is set, and the catch ignores any failure to launch the chooser,
            // including a null current activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCurrentActivity().startActivity(Intent.createChooser(intent, ""));
        } catch (Exception ignored) {
        }
    }

    public Uri fromFile(Context context, File file) {
        Uri imageUri;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        if (file != null) {
            Log.d("Uri", file.getAbsolutePath());
        }
        return imageUri;
    }

    @ReactMethod
    public void simpleConfirmDialog(String title, String msg, final Callback confirmCallback, final Callback cancelCallback) {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        DialogUtil.simpleConfirmDialog(getCurrentActivity(), title, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the positive and negative buttons map to callbacks. Any other
                        // button index is ignored.
                        if (i == DialogInterface.BUTTON_POSITIVE) {//确定
                            confirmCallback.invoke();
                        } else if (i == DialogInterface.BUTTON_NEGATIVE) {                        //取消
                            cancelCallback.invoke();
                        }
                    }
                }
        );
    }

    @ReactMethod
    public void simpleTipDialog(String message, final Callback confirmCallback) {
        if (null == getCurrentActivity() || getCurrentActivity().isFinishing()) {
            return;
        }
        DialogUtil.simpleTipDialog(getCurrentActivity(), message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Invoked for whichever button of the tip dialog is clicked, without
                        // checking its index.
                        confirmCallback.invoke();
                    }
                }
        );
    }

    /**
     * Loaded from the activity's parameters on the first call and cached. Later calls return the
     * cached value even if the current activity changes.
     */
    public double getLat() {
        if (lat == null) {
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

    /**
     * Read once from the current activity's parameters, then reused for every later network-type
     * lookup.
     */
    public String getDeviceId() {
        if (mDeviceId == null) {
            mDeviceId = PanelActivityParameterUtil.getDeviceId(getCurrentActivity());
        }
        return mDeviceId;
    }

    /**
     * wifi ssid
     */
    @ReactMethod
    public void getWiFiSsid(final Callback callback) {
        WritableMap map = Arguments.createMap();
        // Starts with an empty WIFI_SSID so that JS always receives that key.
        map.putString("WIFI_SSID", "");
        final Activity activity;
        // Marks that the callback is deferred to the permission result. A React Native callback
        // may be invoked only once, so the direct invoke at the end is skipped in that case.
        boolean isRequestPermission = false;
        if ((activity = getCurrentActivity()) != null) {
            CheckPermissionUtils checkPermissionUtils = new CheckPermissionUtils(getCurrentActivity());
            // From Android O, reading the SSID here requires ACCESS_FINE_LOCATION. Without it, and
            // without a PermissionAwareActivity, the empty SSID is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !checkPermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (activity instanceof PermissionAwareActivity) {
                    isRequestPermission = true;
                    final PermissionAwareActivity mPermissionAwareActivity = ((PermissionAwareActivity) activity);
                    // The same request code is matched in the listener below, so results of other
                    // requests are not treated as this one.
                    mPermissionAwareActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11376, new PermissionListener() {
                        @Override
                        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            if (requestCode == 11376) {
                                WritableMap map = Arguments.createMap();
                                map.putString("WIFI_SSID", "");
                                // The SSID is read only if the fine-location entry was granted. A
                                // denial leaves WIFI_SSID empty, and the callback is invoked
                                // either way.
                                for (int i = 0; i < permissions.length; i++) {
                                    String permission = permissions[i];
                                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                            getSsId(map, activity);
                                            break;
                                        }
                                    }
                                }
                                callback.invoke(map);
                                return true;
                            }
                            return true;
                        }
                    });
                }
            } else {
                getSsId(map, activity);
            }
        }
        // This path covers the no-activity, already-granted and non-PermissionAwareActivity cases.
        if (!isRequestPermission) {
            callback.invoke(map);
        }
    }

    /**
     * Fills WIFI_SSID only when the SSID is non-empty, Wi-Fi is enabled and the value is not the
     * <unknown ssid> placeholder, compared case-insensitively. Otherwise the map keeps its empty
     * value.
     */
    private void getSsId(WritableMap map, Activity activity) {
        String ssid = WiFiUtil.getCurrentSSID(activity);
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!TextUtils.isEmpty(ssid) && WiFiUtil.isWifiOpen(wifiManager) && !ssid.toLowerCase().equals("<unknown ssid>")) {
            map.putString("WIFI_SSID", ssid);
        }
    }


    /**
     * 释放资源
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Releases the presenter and clears the field, so a later getPresenter call would build a
        // new one.
        if (mPresenter != null) {
            mPresenter.onDestroy();
            mPresenter = null;
        }
    }

}
