/*
 * Declares three asynchronous offline-mode operations for a device: changing the status, reading
 * it and checking whether it is supported. Each reports through its own callback; a failed change
 * reports a boolean and a successful one reports an UpdateOffLineBean.
 */
package com.tuya.smart.panel.base.interactor;

import com.tuya.smart.panel.base.interactor.bean.UpdateOffLineBean;

public interface OffLineInteractor {

    void updateOfflineStatus(String devId, boolean status, UpdateOfflineStatusListener callback);

    void getOffLineStatus(String deviceId, OffLineStatusCallback callback);

    void getIsSupportOffLine(String deviceId, IsSupportOffLineCallback callback);


    interface UpdateOfflineStatusListener {

        void onUpdateSuccess(UpdateOffLineBean data);

        void onUpdateFailure(boolean status);
    }

    interface OffLineStatusCallback {

        void offLineStatus(boolean status);
    }

    interface IsSupportOffLineCallback {
        void isSupportOffLine(boolean isSupport);
    }
}
