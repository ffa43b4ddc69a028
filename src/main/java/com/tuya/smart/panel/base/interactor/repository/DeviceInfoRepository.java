/*
 * Declares a device-image upload that reports its outcome only through a callback, because the
 * method returns nothing.
 */
package com.tuya.smart.panel.base.interactor.repository;

import java.io.File;

public interface DeviceInfoRepository {

    //上传图片
    void uploadDeviceImg(String uid, String devId, File file, UploadDeviceImgCallback uploadDeviceImgCallback);

    interface UploadDeviceImgCallback {
        void onUploadSuccess(String filePath);

        /**
         * Failure carries no detail.
         */
        void onUploadFailure();
    }
}
