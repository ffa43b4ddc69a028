/*
 * Activates a queue of devices one at a time. Each device goes through connect, node-id lookup, a
 * registrar-supplied custom step, a finale helper and an auth helper, and LocalActivatorImpl's
 * callbacks call back into this class to start each next step. A device ends through notifyStep or
 * notifyError, which call activateNextDevice after a short delay, so the queue advances only from
 * those two paths. One main-thread timeout covers the whole run. stopActivator sets stopped,
 * releases helpers and drops the outer callback, so late delayed calls do nothing.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;

import java.util.List;

public class LocalActivator implements ActivatorListener, SearchActivatorCallback {
    public static final String TAG = "TuyaBlueMeshLocalActivator";
    public static final int WHAT_TIME_OUT = 0x88;
    public LocalActivatorImpl impl;
    public ConnectionHelper connectionHelper;
    public NodeIdHelper nodeIdHelper;
    public FinaleHelper finaleHelper;
    public AuthHelper authHelper;
    public MeshCustomCodeRegistrar listener;
    public Handler timeoutHandler;
    public SearchCallback callback;
    public ActivatorConfig config;
    public  List<SearchDeviceBean> deviceQueue;
    public int timeoutSeconds;
    public SearchDeviceBean currentDevice;
    public boolean stopped;

    /**
     * The callback must be read before createActivatorImpl so the impl receives it. The impl must
     * exist before the helpers, which each take one of its callbacks. timeoutCallback is a field
     * initializer, so it is already set when the Handler is built here.
     */
    public LocalActivator(ActivatorConfig config) {
        this.timeoutHandler = new Handler(Looper.getMainLooper(), this.timeoutCallback);
        this.config = config;
        deviceQueue = config.getDevices();
        callback = config.getCallback();
        createActivatorImpl();

        timeoutSeconds = config.getTimeoutSeconds();

        connectionHelper = new ConnectionHelper(impl.getBleCallback());
        nodeIdHelper = new NodeIdHelper(impl.getMeshCallback());
        finaleHelper = new FinaleHelper(impl.getNodeCallback());
        authHelper = new AuthHelper(impl.getAuthCallback());
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialized and may only use fields set here.
     */
    public void createActivatorImpl() {
        impl = new LocalActivatorImpl(this, this.callback);
    }


    @Override
    public void startActivator(MeshCustomCodeRegistrar listener) {
        this.listener = listener;
        scheduleTimeout();
        activateNextDevice();
    }

    @Override
    public void activateNextDevice() {
        // Delayed next-device calls posted before a stop still arrive; this guard turns them into
        // no-ops.
        if (stopped) return;
        if (deviceQueue.isEmpty()) {
            if (this.callback != null)
                this.callback.onFinish();
            stopActivator();
            return;
        }
        // Removing index 0 takes devices in list order and mutates the configured list itself.
        this.currentDevice = deviceQueue.remove(0);
        this.callback.onDeviceFound(this.currentDevice, "210025");

        onDeviceFound(this.currentDevice);
    }

    @Override
    public void onDeviceFound(SearchDeviceBean searchDeviceBean) {
        // Resets the connection callback for each device, because the mesh-token subclass swaps in
        // its GATT callback partway through a device.
        connectionHelper.setCallback(impl.getBleCallback());
        connectionHelper.connect(searchDeviceBean, config.getUuid(), config.getProductId());
    }

    @Override
    public void onPairingStart() {
        nodeIdHelper.start(this.currentDevice);
    }


    @Override
    public void onProcessEnd() {
        nodeIdHelper.stop();
    }


    @Override
    public void onNodeIdFetchStart() {
        // Each progress value the registrar reports starts the finale helper for the current
        // device; an error ends the device through notifyError.
        listener.registCustomCodeForFetchNodeId(currentDevice, new ProgressErrorCallback() {
            @Override
            public void onProgress(int progress) {
                finaleHelper.start(currentDevice, progress);
            }

            @Override
            public void onError(String code, String error) {
                impl.notifyError(currentDevice, code, error);
            }
        });

    }

    @Override
    public void onFinaleStart() {
        authHelper.start(currentDevice, this.config.getDeviceName(), this.config.getSsid());
    }

    @Override
    public void onBindStatus(ByteArrayCallback byteArrayCallback) {
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onAuthorize(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo) {
        // Rejects callbacks for any device other than the one in progress, ending it with 20020
        // instead of running the finale.
        if (TextUtils.equals(searchDeviceBean.getMacAdress(), currentDevice.getMacAdress()) == false) {
            MeshLogger.logError(TAG, "doCustomCodeForFinale mac not equals currentConfigBean " + searchDeviceBean.getMacAdress() + "  " + currentDevice.getMacAdress());
            impl.notifyError(searchDeviceBean, "20020", "config mac not equal current mac ");
            return;
        }

        // Passes an empty local token; on success notifyStep reports the device as added and
        // advances the queue.
        listener.registCustomCodeForFinale(searchDeviceBean, authKeyInfo, "", new CompletionCallback2() {
            @Override
            public void onComplete() {
                impl.notifyStep(searchDeviceBean);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                impl.notifyError(searchDeviceBean, errorCode, errorMsg);
            }
        });


    }

    /**
     * Empty here: only the mesh-token subclass uses this step and onFinalize.
     */
    @Override
    public void onPrepareAuth(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo) {

    }

    @Override
    public void onFinalize(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo, String localToken) {

    }

    @Override
    public void stopActivator() {
        // Set first so that queued delayed calls stop advancing; nulling callback keeps later
        // reports from reaching the caller.
        stopped = true;
        connectionHelper.release();
        nodeIdHelper.release();
        finaleHelper.release();
        callback = null;
        this.impl.clearCallbacks();
        this.timeoutHandler.removeMessages(WHAT_TIME_OUT);
    }

    @Override
    public void onSearchStart() {
        connectionHelper.disconnect();
    }

    public void scheduleTimeout() {
        this.timeoutHandler.removeMessages(0x88);
        // Converts seconds to milliseconds in int arithmetic, so 100 gives 100000. Any pending
        // timeout is removed first, so only one is ever queued.
        this.timeoutHandler.sendEmptyMessageDelayed(0x88, (this.timeoutSeconds * 1000));
    }

    public Handler.Callback timeoutCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message paramAnonymousMessage) {
            if (paramAnonymousMessage.what == 0x88) {
                MeshLogger.logDebug(TAG, "WHAT_TIME_OUT " + timeoutSeconds);
                // On expiry the caller gets code 20021 with no device, then onFinish, before
                // everything is stopped.
                if (callback != null) {
                    callback.onDeviceDetail(null, "20021", "time out");
                    callback.onFinish();
                }
                stopActivator();
            }
            return false;
        }
    };
}
