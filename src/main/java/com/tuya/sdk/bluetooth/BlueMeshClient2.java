/*
 * Gives the process one shared entry point for mesh device search, where each method passes
 * straight through to a single MeshCore. Because of this, search, cancel, start/stop and status
 * calls all act on the same core state.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.BlueMeshBean;

/**
 * Singleton that delegates mesh search calls to a shared MeshCore.
 */
public final class BlueMeshClient2 implements BlueMeshSearchClient {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    public static final BlueMeshClient2 INSTANCE = new BlueMeshClient2();

    public static BlueMeshClient2 getInstance() {
        return INSTANCE;
    }

    /**
     * Search results come back here: onSuccess with the found device info, or onError with a code
     * and message.
     */
    public interface Callback {
        void onSuccess(MeshDeviceInfo deviceInfo);
        void onError(String errorCode, String errorMessage);
    }

    public final MeshCore core = new MeshCore();

    @Override
    public void search(BlueMeshBean blueMeshBean, Callback callback) {
        core.search(blueMeshBean, callback);
    }

    @Override
    public void search(BlueMeshBean blueMeshBean, long period, Callback callback) {
        core.search(blueMeshBean, period, callback);
    }

    @Override
    public void cancel() {
        core.cancel();
    }

    @Override
    public void startSearch() {
        core.startSearch();
    }

    @Override
    public void stopSearch() {
        core.stopSearch();
    }

    @Override
    public MeshClientStatusEnum getStatus() {
        return core.getStatus();
    }

    public String getVersion() {
        return core.getVersion();
    }

    public String getMeshId() {
        return core.getMeshId();
    }
}
