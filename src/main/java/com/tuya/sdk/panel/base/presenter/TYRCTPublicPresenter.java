/*
 * Handles panel features not tied to one device: battery broadcasts and keeping the CPU awake.
 * registerReceiver with RECEIVER_BATTERY installs a BatteryReceiver on the activity. Battery data
 * reaches onEvent as BatteryEventModel events from the SDK event bus, and getInfo returns the
 * latest one, or an empty model before any arrives. cpuAlwaysOn takes or releases a single partial
 * wake lock. onDestroy undoes the receiver, the wake lock and the bus registration.
 */
package com.tuya.sdk.panel.base.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import com.tuya.sdk.panel.component.receiver.BatteryChangedEvent;
import com.tuya.sdk.panel.component.receiver.BatteryEventModel;
import com.tuya.sdk.panel.component.receiver.BatteryReceiver;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.android.mvp.presenter.BasePresenter;

/**
 * 用于处理公共模块
 */
public class TYRCTPublicPresenter extends BasePresenter implements BatteryChangedEvent {
    protected final Context mContext;
    protected final Activity mActivity;
    public static final String RECEIVER_BATTERY = "receiver_battery";
    private BatteryReceiver mBatteryReceiver;
    private BatteryEventModel mBatteryInfo;//电池信息
    private PowerManager.WakeLock mWakeLock;

    public TYRCTPublicPresenter(Activity activity) {
        this.mContext = activity;
        this.mActivity = activity;
        mBatteryInfo = new BatteryEventModel();
        TuyaSdk.getEventBus().register(this);
    }

    /**
     * 注册监听broadcast
     */
    public void registerReceiver(String broadcastName) {
        // Any other name is ignored, and a call while already registered does nothing, so the
        // receiver is never registered twice.
        if (TextUtils.equals(broadcastName, RECEIVER_BATTERY) && null == mBatteryReceiver) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            mBatteryReceiver = new BatteryReceiver();
            this.mActivity.registerReceiver(mBatteryReceiver, intentFilter);
        }
    }

    /**
     * 取消监听broadcast
     */
    public void unregisterReceiver(String broadcastName) {
        // Does nothing when not registered, which lets onDestroy call it unconditionally.
        if (TextUtils.equals(broadcastName, RECEIVER_BATTERY) && null != mBatteryReceiver) {
            mActivity.unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
    }

    public BatteryEventModel getInfo() {
        return mBatteryInfo;
    }

    /**
     *
     * @param alwaysOn 防止cpu休眠
     */
    public void cpuAlwaysOn(boolean alwaysOn) {
        if (alwaysOn) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    private void acquireWakeLock() {
        // Only one lock is held. Repeated true calls do not stack, so a single release frees it.
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager)this.mActivity.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A partial lock keeps the CPU running while the screen may turn off, and
                // ON_AFTER_RELEASE resets the screen timeout on release. It has no timeout, so it
                // holds until released.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "TYRCTPublicPresenter:PostLocationService");
                if (null != mWakeLock) {
                    mWakeLock.acquire();
                }
            }
        }
    }

    private void releaseWakeLock() {
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(RECEIVER_BATTERY);
        releaseWakeLock();
        TuyaSdk.getEventBus().unregister(this);
    }

    @Override
    public void onEvent(BatteryEventModel info) {
        // Replaces the stored model with the latest event.
        mBatteryInfo = info;
    }
}
