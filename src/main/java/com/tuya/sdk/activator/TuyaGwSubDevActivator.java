/*
 * Snapshots the gateway's current sub-device ids, then listens on the SDK event bus for device
 * updates from that gateway, reporting each unseen id as a newly joined device. A main-thread
 * timer ends the run after the builder's time-out. stop cancels the timer and leaves the bus, and
 * the timer reports an error only if nothing joined. The running flag guards start against
 * re-entry and drops events that arrive after stop.
 */
package com.tuya.sdk.activator;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder;
import com.tuya.smart.interior.event.DevUpdateEvent;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaGwActivator;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Waits, for the builder's time-out, for devices that the gateway reports as its new sub-devices,
 * and hands each one to the builder's listener. Letting devices join is the gateway's own work.
 */
public class TuyaGwSubDevActivator implements ITuyaActivator, DevUpdateEvent {
    public static final String ERROR_TIMEOUT = "TIMEOUT";
    private final TuyaGwSubDevActivatorBuilder mBuilder;
    /**
     * Holds ids already present or already reported; add returning false is what filters out
     * repeats.
     */
    private final Set<String> mKnown = new HashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunning;
    private boolean mJoined;

    public static final ITuyaGwActivator GW_ACTIVATOR = new ITuyaGwActivator() {
        @Override
        public ITuyaActivator newSubDevActivator(TuyaGwSubDevActivatorBuilder builder) {
            return new TuyaGwSubDevActivator(builder);
        }
    };

    public TuyaGwSubDevActivator(TuyaGwSubDevActivatorBuilder builder) {
        mBuilder = builder;
    }

    @Override
    public void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mKnown.clear();
        mJoined = false;
        // An error fetching the list is ignored, so the run goes on with the empty set left by the
        // clear above.
        TuyaHomeSdk.getDataInstance().getSubDevList(mBuilder.getDevId(), new ITuyaDataCallback<List<DeviceBean>>() {
            @Override
            public void onSuccess(List<DeviceBean> subDevs) {
                for (DeviceBean dev : subDevs) {
                    mKnown.add(dev.getDevId());
                }
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
            }
        });
        TuyaSdk.getEventBus().register(this);
        // The time-out is in seconds, scaled to milliseconds: a time-out of 100 fires after 100000
        // ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRunning) {
                    stop();
                    // stop runs first, so the bus has already been left when the error goes out,
                    // and no later event can report success.
                    if (!mJoined && mBuilder.getListener() != null) {
                        mBuilder.getListener().onError(ERROR_TIMEOUT, "no sub-device joined the gateway in time");
                    }
                }
            }
        }, mBuilder.getTimeOut() * 1000);
    }

    @Override
    public void onEventMainThread(DevUpdateEventModel event) {
        ITuyaSmartActivatorListener listener = mBuilder.getListener();
        // The add comes last in the chain, so an id is marked seen only after the run, listener
        // and gateway checks pass. It stays marked even if no bean is found below.
        if (!mRunning || listener == null || !mBuilder.getDevId().equals(event.getGwId()) || !mKnown.add(event.getDevId())) {
            return;
        }
        DeviceBean dev = TuyaHomeSdk.getDataInstance().getDeviceBean(event.getDevId());
        if (dev != null) {
            mJoined = true;
            listener.onActiveSuccess(dev);
        }
    }

    @Override
    public void stop() {
        mRunning = false;
        // A null token removes every pending callback on this handler, which here is the time-out
        // runnable.
        mHandler.removeCallbacksAndMessages(null);
        if (TuyaSdk.getEventBus().isRegistered(this)) {
            TuyaSdk.getEventBus().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }
}
