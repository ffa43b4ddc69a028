/*
 * Forwards a device image upload to the repository and passes its result back to the caller. The
 * repository's success URL goes straight to onModifyDeviceImgSuccess, and a repository failure
 * becomes onModifyDeviceImgFailure. Both calls are skipped when the caller's callback is null, but
 * the upload itself still runs.
 */
package com.tuya.smart.panel.base.interactor.impl;

import com.tuya.smart.panel.base.interactor.ModifyDevInfoInteractor;
import com.tuya.smart.panel.base.interactor.repository.DeviceInfoRepository;

import java.io.File;

public class ModifyDevInfoInteractorImpl implements ModifyDevInfoInteractor {

    /**
     * Repository given at construction; every upload goes through it.
     */
    private final DeviceInfoRepository mUploadDeviceInfoRepository;

    public ModifyDevInfoInteractorImpl(DeviceInfoRepository uploadDeviceInfoRepository) {
        mUploadDeviceInfoRepository = uploadDeviceInfoRepository;
    }

    @Override
    public void modifyDeviceImg(String devId, String iotId, File imgFile, final ModifyDeviceImgCallback modifyDeviceImgCallback) {
        mUploadDeviceInfoRepository.uploadDeviceImg(devId, iotId, imgFile, new DeviceInfoRepository.UploadDeviceImgCallback() {
            @Override
            public void onUploadSuccess(String url) {
                if (modifyDeviceImgCallback != null) {
                    modifyDeviceImgCallback.onModifyDeviceImgSuccess(url);
                }
            }

            @Override
            public void onUploadFailure() {
                if (modifyDeviceImgCallback != null) {
                    modifyDeviceImgCallback.onModifyDeviceImgFailure();
                }
            }
        });
    }
}
