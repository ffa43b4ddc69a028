/*
 * Exposes one shared search client that forwards every SigMeshSearchClient call, plus mesh id and
 * name lookups, to a single SigMeshController, so all callers share that controller's search state
 * and status.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.sdk.bean.SigMeshBean;

public final class SigMeshServiceImpl implements SigMeshSearchClient {

    /**
     * One controller per instance; INSTANCE makes it process-wide.
     */
    public final SigMeshController delegate = new SigMeshController();

    public static final SigMeshServiceImpl INSTANCE = new SigMeshServiceImpl();

    public static SigMeshServiceImpl getInstance() {
        return INSTANCE;
    }


    @Override
    public void search(SigMeshBean bean, SigMeshScanner.SigMeshCallback callback) {
        delegate.search(bean, callback);
    }

    @Override
    public void search(SigMeshBean bean, long ttl, SigMeshScanner.SigMeshCallback callback) {
        delegate.search(bean, ttl, callback);
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public void startSearch() {
       delegate.startSearch();
    }

    @Override
    public void stopSearch() {
        delegate.stopSearch();
    }

    @Override
    public MeshClientStatusEnum getStatus() {
        return delegate.getStatus();
    }

    public String getMeshId() {
        return delegate.getMeshId();
    }

    public String getMeshName() {
        return delegate.getMeshName();
    }

    /**
     * Takes a TuyaSigMeshBean; the search methods here use SigMeshScanner.SigMeshCallback instead.
     */
    public interface SigMeshCallback {
        void onSuccess(TuyaSigMeshBean bean);

        void onError(String code, String message);
    }
}
