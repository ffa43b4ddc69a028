/*
 * Declares reactive operations for a device's offline status, the offline warning text and offline
 * support, each returning an RxJava Observable of Response.
 */
package com.tuya.smart.panel.base.interactor.repository;

import com.tuya.smart.panel.base.data.bean.Response;
import com.tuya.smart.panel.base.interactor.bean.UpdateOffLineBean;

import io.reactivex.Observable;

public interface OfflineStatusRepository {

    Observable<Response<Boolean>> getOfflineStatus(String devId);
    Observable<Response<String>> getOffLineWarnText();
    /**
     * Setting answers with an UpdateOffLineBean, not the Boolean the getter emits.
     */
    Observable<Response<UpdateOffLineBean>> setOfflineStatus(String devId, boolean offline);
    Observable<Response<Boolean>> getIsSupportOffLine(String devId);
    void onDestory();
}
