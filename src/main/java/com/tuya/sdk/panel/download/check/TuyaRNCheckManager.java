/*
 * Decides how to open a device's panel. It rejects unsupported firmware or devices without panel
 * resources, opens a panel already on disk, or downloads the panel first, and it fetches the
 * product's language package when needed. Errors and progress go to ITuyaPanelLoadCallback, and
 * the ready panel path goes to OnRNCheckListener. Callbacks from download and language work are
 * posted to the main thread through one shared Handler, and onDestroy clears pending posts and
 * stops both kinds of work.
 */
package com.tuya.sdk.panel.download.check;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.sdk.panel.download.TuyaUIDownloadManager;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.hardware.bean.HgwBean;
import com.tuya.smart.android.panel.api.ITuyaPanelLoadCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.ProductBean;
import com.tuya.smart.sdk.bean.UiInfo;

public class TuyaRNCheckManager {
    /**
     * Lazily created shared instance built with double-checked locking; because the constructor is
     * public, callers can also create separate instances.
     */
    private static TuyaRNCheckManager mInstance;
    private Handler mHandler;
    private I18nUpdateModel mI18nUpdateModel;

    public static TuyaRNCheckManager getInstance() {
        if (mInstance == null) {
            synchronized (TuyaRNCheckManager.class) {
                if (mInstance == null) {
                    mInstance = new TuyaRNCheckManager();
                }
            }
        }
        return mInstance;
    }

    public TuyaRNCheckManager() {
        // Bound to the main looper so results posted from network callbacks reach callers on the
        // UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void check(final DeviceBean devBean, final long groupId, final ITuyaPanelLoadCallback loadCallback, final OnRNCheckListener checkListener) {
        HgwBean hgwBean = devBean.getHgwBean();
        String version = null;
        if (hgwBean != null) {
            version = hgwBean.version;
        }
        // If either version check returns true, the call ends with a firmware error before any
        // panel lookup or download.
        if (TuyaUtil.checkHgwLastVersion(version, 3.3f) || TuyaUtil.checkPvLastVersion(devBean.getPv(), 2.2f)) {
            if (loadCallback != null) {
                loadCallback.onError(devBean.getDevId(), 1908, "There is a problem with the firmware version");
            }
            return;
        }
        if (!devBean.getRnFind()) {
            if (loadCallback != null) {
                loadCallback.onError(devBean.getDevId(), 1907, "No available panel resources found");
            }
            return;
        }

        ProductBean productBean = devBean.getProductBean();
        UiInfo info = null;
        if (productBean != null) {
            info = productBean.getUiInfo();
        }
        if (info == null) {
            if (loadCallback != null) {
                loadCallback.onError(devBean.getDevId(), 1907, "No available panel resources found");
            }
            return;
        }
        // Expects the ui string as an id and a version joined by an underscore; for example
        // "abc_12" gives uiId "abc" and uiVersion "12", and any later parts are ignored.
        String[] uiInfo = productBean.getUiInfo().getUi().split("_");
        String uiId = uiInfo[0];
        String uiVersion = uiInfo[1];
        final String uiPath = TYRCTFileUtil.generateRNFileDirName(uiId, uiVersion, devBean.getAppRnVersion());
        TYRCTFileUtil.checkRNsUI(uiId);
        // A panel already on disk opens directly on the caller's thread unless its language
        // package is missing; otherwise the panel is downloaded.
        if (TYRCTFileUtil.isRNUIExists(uiId, uiVersion, devBean.getAppRnVersion())) {
            if (needUpdateI18n(devBean)) {
                updateI18n(devBean, uiPath, loadCallback, checkListener);
            } else {
                checkListener.gotoPanel(uiPath);
            }
        } else {
            startDownloader(devBean, groupId, loadCallback, checkListener);
        }
    }

    private boolean needUpdateI18n(DeviceBean devBean) {
        // An i18n time of zero or below means the product has no language package; otherwise an
        // update is needed only when no local file for that product and time exists.
        boolean panelVersionHasI18n = devBean.getI18nTime() > 0;
        return panelVersionHasI18n && !TYRCTFileUtil.isI18nExists(devBean.getProductId(), devBean.getI18nTime());
    }

    private void updateI18n(final DeviceBean devBean, final String uiPath, final ITuyaPanelLoadCallback loadListener, final OnRNCheckListener checkListener) {
        // Each call replaces the previous model, so onDestroy reaches only the most recent one.
        mI18nUpdateModel = new I18nUpdateModel();
        mI18nUpdateModel.updateI18nFromServer(devBean.getProductId(), devBean.getI18nTime());
        mI18nUpdateModel.setListener(new I18nUpdateModel.I18nUpdateListener() {
            @Override
            public void onSuccess() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkListener.gotoPanel(uiPath);
                    }
                });
                mI18nUpdateModel.onDestroy();
            }

            @Override
            public void onFailure(String code, String error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadListener != null) {
                            loadListener.onError(devBean.getDevId(), 1902, "Language package download failed");
                        }
                        mI18nUpdateModel.onDestroy();
                    }
                });
            }
        });
    }

    /**
     * Delegates to the shared download manager, which reports progress, success or failure for
     * this device and group.
     */
    private void startDownloader(final DeviceBean devBean, long group, final ITuyaPanelLoadCallback loadCallback, final OnRNCheckListener checkListener) {
        TuyaUIDownloadManager.getInstance().startDownloader(devBean, group, new TuyaUIDownloadManager.OnPanelDownloadListener() {
            @Override
            public void onError(String devId, long groupId, String downLoadUrl, String errorMsg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadCallback != null) {
                            loadCallback.onError(devBean.getDevId(), 1901,
                                    "Panel download failed");
                        }
                    }
                });
                // The shared download manager is torn down after a final result; progress
                // callbacks leave it running.
                TuyaUIDownloadManager.getInstance().onDestroy();
            }

            @Override
            public void onSuccess(String devId, final long groupId, final String uiPath) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a fresh download the language package is always requested, without
                        // the needUpdateI18n check used for panels already on disk.
                        updateI18n(devBean, uiPath, loadCallback, checkListener);
                    }
                });
                TuyaUIDownloadManager.getInstance().onDestroy();
            }

            @Override
            public void onProgress(String devId, long groupId, final int progress) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadCallback != null) {
                            loadCallback.onProgress(devBean.getDevId(), progress);
                        }
                    }
                });
            }
        });
    }


    public void onDestroy() {
        if (mI18nUpdateModel != null) {
            mI18nUpdateModel.onDestroy();
        }
        if (mHandler != null) {
            // Passing null removes every pending post, so queued callbacks from an earlier check
            // do not run after destroy.
            mHandler.removeCallbacksAndMessages(null);
        }
        TuyaUIDownloadManager.getInstance().onDestroy();
    }
}
