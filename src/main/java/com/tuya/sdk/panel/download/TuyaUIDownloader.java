/*
 * Downloads, verifies and installs one UI package. startDownload first asks the server for the
 * package's UiBean, then downloads its content URL to the temp download path. It checks the file's
 * base64 MD5 against the bean, untars it on an executor thread into a temp directory, renames that
 * to the final UI directory, and posts the result back on the main thread. Once onDestroy has set
 * mDestroy, every listener callback is dropped, so a replaced or cancelled downloader stays
 * silent. All paths and ids come from the Builder, which picks the temp and unzip locations from
 * the ui type.
 */
package com.tuya.sdk.panel.download;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.panel.common.utils.FileUtil;
import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.sdk.panel.common.utils.WebViewUtils;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.panel.OkHttpDownloader;
import com.tuya.smart.android.panel.bean.UiBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.io.File;
import java.io.IOException;

// single file downloader
public final class TuyaUIDownloader implements Downloader.OnDownloaderListener {

    /**
     * Local error codes sent as strings through onError. Server error codes and stringified
     * downloader codes arrive in the same parameter.
     */
    private static final String ERROR_MD5_IS_NOT_SUPPORT = "1002";
    private static final String ERROR_MD5_IS_NOT_RIGHT = "1012";
    private static final String ERROR_UNZIP_FAILURE = "1013";

    private final Object downloadTag;
    private final String uiId;
    private final String appRNVersion;
    private final String uiType;
    private final String uiPhase;
    private final String downloadPath;
    private final String unZipPath;

    private final GwUpdateBussiness mGwBusiness;
    private final OkHttpDownloader mDownloader;

    /**
     * Bound to the main looper so extraction results, computed on an executor thread, reach the
     * listener on the main thread.
     */
    private final Handler mHandler;

    private final Builder mBuilder;

    private UiBean mUiBean;
    private IUIDownloaderListener mListener;
    /**
     * Checked before every listener call and never cleared, so once it is set no later result
     * reaches the listener.
     */
    private boolean mDestroy;

    private TuyaUIDownloader(Builder builder) {
        this.mBuilder = builder;
        this.downloadPath = builder.getDownloadPath();
        this.uiId = builder.getUiId();
        this.appRNVersion = builder.getAppRNVersion();
        this.downloadTag = builder.getTag();
        this.uiType = builder.getUiType();
        this.unZipPath = builder.getUnZipPath();
        this.uiPhase = builder.getUiPhase();
        mGwBusiness = new GwUpdateBussiness();
        mDownloader = new OkHttpDownloader(TuyaSdk.getApplication());
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The flag is set before cancelling, so any callback the cancellation itself triggers is
     * ignored.
     */
    public void onDestroy() {
        mDestroy = true;
        mDownloader.cancelDownload();
        mGwBusiness.onDestroy();
    }

    public void startDownload() {
        // Step one: the server returns the UiBean with the content URL, file size and MD5. A
        // failure goes straight to resultError with the server's code and message.
        mGwBusiness.updateGWUI(uiId, uiType, uiPhase, new Business.ResultListener<UiBean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, UiBean uiBean, String s) {
                resultError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, UiBean uiBean, String s) {
                downloadFile(uiBean);
            }
        });
    }

    private void resultError(String errorCode, String errorMsg) {
        if (mDestroy){
            return;
        }
        if (mListener != null) {
            mListener.onError(mBuilder, errorCode, errorMsg);
        }
    }

    private void resultSuccess() {
        if (mDestroy){
            return;
        }
        if (mListener != null) {
            mListener.onSuccess(mBuilder);
        }
    }

    private void downloadFile(UiBean uiBean) {
        mUiBean = uiBean;
        mDownloader.setListener(this);
        // The file size string is parsed to a long byte count, so "204800" becomes 204800L, and
        // passed as the expected size.
        mDownloader.download(mUiBean.getContent(), downloadPath, Long.parseLong(mUiBean.getFileSize()));
    }

    @Override
    public void onDownloadProgress(int process) {
        if (mDestroy){
            return;
        }
        if (mListener != null) {
            mListener.onProgress(mBuilder, process);
        }
    }

    @Override
    public void onDownloadError(int errorCode, String msg) {
        resultError(String.valueOf(errorCode), msg);
    }

    @Override
    public void onDownloadFinish(String filePath) {
        final File file = new File(filePath);
        // checkUIMd5 returns false both on a hash mismatch and when hashing throws.
        if (!checkUIMd5(file)) {
            resultError(ERROR_MD5_IS_NOT_RIGHT, "MD5 Verification Failed ");
            FileUtil.deleteFileSafely(file);
        } else {
            // 子线程中解压并重命名
            TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
                @Override
                public void run() {
                    unZipFile(file);
                }
            });
        }
    }

    private void unZipFile(File file) {
        // Extraction goes to a sibling directory with a "temp" suffix and is renamed into place
        // only after it fully succeeds, so a half-extracted package never sits at the final path.
        // With unZipPath /x and dir name abc_12, the temp directory is /x/abc_12temp and the final
        // one is /x/abc_12.
        final String path = unZipPath + File.separator + mBuilder.getUIDirName();
        String uiPathTemp = path + "temp";
        // Short-circuit order matters: the rename runs only after the untar and the deletion of
        // the archive have both succeeded. Any failure reports ERROR_UNZIP_FAILURE on the main
        // thread.
        if (!unZipAndDeleteSrcFile(file.getAbsolutePath(), uiPathTemp) || !FileUtil.renameFilePath(uiPathTemp, path)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    resultError(ERROR_UNZIP_FAILURE, "Uncompress UI panel package failed\"");
                }
            });
            return;
        }
        // The final path's existence is checked again on the main thread before success is
        // reported.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (FileUtil.isExists(path)) {
                    resultSuccess();
                } else {
                    resultError(ERROR_UNZIP_FAILURE, "Uncompress UI panel package failed");
                }
            }
        });
    }

    /**
     * Compares the base64 MD5 of the downloaded file with the bean's fileMd5 using String.equals,
     * so the strings must match exactly. A mismatch deletes the file; an IOException reports
     * ERROR_MD5_IS_NOT_SUPPORT with the exception message.
     */
    private boolean checkUIMd5(File file) {
        try {
            String md5 = MD5Util.md5AsBase64(file);
            String uploadFileMd5 = mUiBean.getFileMd5();
            if (uploadFileMd5.equals(md5)) {
                return true;
            } else {
                FileUtil.deleteFileSafely(file);
            }
        } catch (IOException e) {
            // md5 fail
            resultError(ERROR_MD5_IS_NOT_SUPPORT, e.getMessage());
        }
        return false;
    }

    /**
     * Until a listener is set, results are dropped, since each report checks for null.
     */
    public void setListener(IUIDownloaderListener listener) {
        this.mListener = listener;
    }

    private static boolean unZipAndDeleteSrcFile(String apkpath, String uiPathTemp) {
        // The archive is deleted only after a successful untar. A failed untar leaves it in place
        // and returns false without attempting the delete.
        return unZip(apkpath, uiPathTemp) && FileUtil.deleteFileSafely(new File(apkpath));
    }


    /**
     * Treats the downloaded archive as a tar.gz file.
     */
    private static boolean unZip(String apkpath, String uiPath) {
        return TarGz.unTargzFile(apkpath, uiPath);
    }

    /**
     * Carries every parameter of one download and derives its paths. The same instance is handed
     * back in each listener callback, so callers read devId, groupId and versions from it.
     */
    public static class Builder {
        public static final String TYPE_RN = "RN";
        private String devId;
        private long groupId;
        private String uiId;
        private String uiVersion;
        private String appRNVersion;
        private String uiPhase;
        private String uiType;
        private Object tag;
        // 下载临时地址
        private String downloadPath;
        // 解压后地址
        private String unZipPath;

        public String getDevId() {
            return devId;
        }

        public Builder setDevId(String devId) {
            this.devId = devId;
            return this;
        }

        public long getGroupId() {
            return groupId;
        }

        public Builder setGroupId(long groupId) {
            this.groupId = groupId;
            return this;
        }

        public String getUiId() {
            return uiId;
        }

        public Builder setUiId(String uiId) {
            this.uiId = uiId;
            return this;
        }

        public String getUiVersion() {
            return uiVersion;
        }

        public Builder setUiVersion(String uiVersion) {
            this.uiVersion = uiVersion;
            return this;
        }

        public String getAppRNVersion() {
            return appRNVersion;
        }

        public Builder setAppRNVersion(String appRNVersion) {
            this.appRNVersion = appRNVersion;
            return this;
        }

        public String getUiPhase() {
            return uiPhase;
        }

        public Builder setUiPhase(String uiPhase) {
            this.uiPhase = uiPhase;
            return this;
        }

        public String getUiType() {
            return uiType;
        }

        /**
         * Setting the type also sets both storage paths. Exactly "RN" picks the RN storage, with a
         * tmp/ subfolder for downloads, and any other value, null included, picks the h5 storage.
         * Because this overwrites paths set earlier, set paths by hand only after calling it.
         */
        public Builder setUiType(String uiType) {
            this.uiType = uiType;
            final boolean isRN = TYPE_RN.equals(getUiType());
            setDownloadPath(isRN ? TYRCTFileUtil.RNUIStoragePath("tmp/") : WebViewUtils.h5UIStoragePath("tmp/"));
            setUnZipPath(isRN ? TYRCTFileUtil.RNUIStoragePath() : WebViewUtils.h5UIStoragePath());
            return this;
        }

        /**
         * Key for the manager's maps and name of the final directory. RN types use
         * generateRNFileDirName of id, version and app RN version; other types join id and
         * version, so "abc" and "12" give "abc_12".
         */
        public String getUIDirName() {
            if (TYPE_RN.equals(getUiType())) {
                return TYRCTFileUtil.generateRNFileDirName(getUiId(), getUiVersion(), getAppRNVersion());
            } else {
                return getUiId() + "_" + getUiVersion();
            }
        }

        public Object getTag() {
            return tag;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public Builder setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
            return this;
        }

        public String getUnZipPath() {
            return unZipPath;
        }

        public Builder setUnZipPath(String unZipPath) {
            this.unZipPath = unZipPath;
            return this;
        }

        /**
         * The downloader copies paths and ids at build time but also keeps this builder.
         * getUIDirName, as called in unZipFile, therefore reflects any later change to the
         * builder.
         */
        public TuyaUIDownloader build() {
            return new TuyaUIDownloader(this);
        }
    }

    /**
     * Callbacks carry the originating Builder so one listener can serve many downloaders.
     */
    public interface IUIDownloaderListener {

        void onError(Builder builder, String error, String errorMsg);

        void onSuccess(Builder builder);

        void onProgress(Builder builder, int progress);

    }
}
