/*
 * Declares an asynchronous change of a device's image that reports the new image URL or a failure
 * through a callback.
 */
package com.tuya.smart.panel.base.interactor;

import java.io.File;

public interface ModifyDevInfoInteractor {

    void modifyDeviceImg(String devId, String iotId, File imgFile, ModifyDeviceImgCallback callback);

    interface ModifyDeviceImgCallback {

        void onModifyDeviceImgSuccess(String url);

        void onModifyDeviceImgFailure();
    }
}
