/*
 * Base for React Native panel presenters. It owns the host activity, one RNPanelEventPresenter
 * that carries events to JS, and a list of network Business objects that subclasses add to. The
 * constructor reads the share flag from the activity's intent and registers this object on the SDK
 * event bus, so alarm-timer events become linkageTimeUpdate events. setReactContext must be called
 * before any event can reach JS. Pause and resume map to background and foreground events, and
 * onDestroy undoes the registration and releases what it owns.
 */
package com.tuya.sdk.panel.base.presenter;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.tuya.sdk.panel.event.AlarmTimerEvent;
import com.tuya.sdk.panel.event.type.AlarmTimerEventModel;
import com.tuya.smart.android.device.api.IPropertyCallback;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RNPanelPresenter extends BasePresenter implements AlarmTimerEvent {
    public static final String TAG = "RNPanelPresenter";
    protected Activity mActivity;
    protected RNPanelEventPresenter mPanelEventPresenter;
    /**
     * Package-private so subclasses can add requests. onDestroy sets it to null only when it held
     * any.
     */
    List<Business> mBusiness = new ArrayList<>(2);
    private boolean mShare;
    private static final String EXTRA_SHARE = "share";

    public RNPanelPresenter(Activity activity) {
        this.mActivity = activity;
        initShareData();
        mPanelEventPresenter = new RNPanelEventPresenter();
        TuyaSdk.getEventBus().register(this);
    }

    public void setReactContext(ReactContext reactContext) {
        this.mPanelEventPresenter.setReactContext(reactContext);
    }

    private void initShareData() {
        // A missing extra means not shared.
        mShare = mActivity.getIntent().getBooleanExtra(EXTRA_SHARE, false);
    }

    public void onPause() {
        mPanelEventPresenter.sendEnterBackgroundEvent();
    }

    public void onResume() {
        mPanelEventPresenter.sendEnterForegroundEvent();
    }

    public abstract void getDp(String dpId, IResultCallback callback);

    public abstract void send(String dpStr, IResultCallback callback);

    public abstract void sendByIntranet(String dpStr, IResultCallback callback);

    public abstract void sendByInternet(String dpStr, IResultCallback callback);

    /**
     * The default does nothing and never calls the callback.
     */
    public void getDpsInfo(List<Integer> codes, final IResultCallback callback){

    }

    public abstract void gotoDpAlarmActivity(String dpStr, String title, int repeat, int bgColor);

    public abstract void gotoAlarmActivity(String dpStr);

    public abstract void getDeviceProperty(final IPropertyCallback<Map> callback);

    public abstract void saveDeviceProperty(String code, String data, final IResultCallback callback);

    public abstract WritableMap getDevInfo(DeviceBean devInfo);

    public abstract Object getDevInfo();

    public abstract int getMenuType();

    public boolean isShare() {
        return mShare;
    }

    @Override
    public void onEvent(AlarmTimerEventModel alarmTimerEventModel) {
        mPanelEventPresenter.alarmTimerUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TuyaSdk.getEventBus().unregister(this);
        mPanelEventPresenter.onDestroy();
        // An empty list is left in place rather than set to null.
        if (!mBusiness.isEmpty()) {
            for (Business b : mBusiness) {
                b.onDestroy();
            }
            mBusiness.clear();
            this.mBusiness = null;
        }
        // The activity reference is dropped last, after every helper is torn down.
        this.mActivity = null;
    }
}
