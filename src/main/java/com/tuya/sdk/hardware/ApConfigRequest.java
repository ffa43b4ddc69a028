/*
 * Runs one AP pairing session on the main looper. start tears down any earlier activator and
 * builds a new one with the builder's token. It wires in a DeviceBinder whose listener cancels the
 * time-out and forwards results to the builder's listener, arms the time-out, then starts the
 * search. The handler and the time-out task are shared across restarts, so stop can cancel
 * whatever start last posted.
 */
package com.tuya.sdk.hardware;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.home.sdk.api.config.IApConnectListener;
import com.tuya.smart.home.sdk.api.config.IConfig;
import com.tuya.smart.interior.config.bean.ActiveTokenBean;
import com.tuya.smart.sdk.bean.DeviceBean;

/**
 * An AP pairing session as ApConfigBuilder describes it; start runs an ApSearchActivator. A
 * session that binds no device and hears no error within the builder's time-out (ms) ends with
 * 207007.
 */
public class ApConfigRequest implements IConfig {
    public final ApConfigBuilder builder;
    public ApSearchActivator activator;
    /**
     * Bound to the main looper, so the time-out runs on the main thread; removeCallbacks only
     * cancels posts made through this same instance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Stopping first destroys the activator before the listener hears of the time-out, so
            // a listener that calls start again gets a fresh session.
            stop();
            if (builder.getListener() != null) {
                builder.getListener().onActiveError(String.valueOf(HardwareErrorCodes.ERR_TIMEOUT),
                        HardwareErrorCodes.getErrorMessage(HardwareErrorCodes.ERR_TIMEOUT));
            }
        }
    };

    public ApConfigRequest(ApConfigBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void start() {
        // A second start ends the first session and its pending time-out before the new activator
        // exists.
        stop();
        activator = new ApSearchActivator(builder);
        activator.setActiveToken(new ActiveTokenBean(builder.getToken()));
        activator.deviceBinder = new DeviceBinder(new IApConnectListener() {
            @Override
            public void onActiveSuccess(DeviceBean deviceBean) {
                // Cancelling here keeps a later time-out from also being reported after a success;
                // the activator keeps running until stop.
                handler.removeCallbacks(timeout);
                if (builder.getListener() != null) {
                    builder.getListener().onActiveSuccess(deviceBean);
                }
            }

            @Override
            public void onActiveError(String code, String error) {
                handler.removeCallbacks(timeout);
                if (builder.getListener() != null) {
                    builder.getListener().onActiveError(code, error);
                }
            }
        });
        // A time-out of zero or less arms no timer, and the session then waits for a result or
        // stop. With 60000, for example, the error comes 60 s after start.
        if (builder.getTimeout() > 0) {
            handler.postDelayed(timeout, builder.getTimeout());
        }
        activator.startSearch();
    }

    @Override
    public void stop() {
        handler.removeCallbacks(timeout);
        if (activator != null) {
            activator.onDestroy();
            // Null marks that no session runs, so a second stop only cancels the time-out.
            activator = null;
        }
    }
}
