/*
 * Keeps the local icon font file in step with the server. getIconfontVersion asks for the current
 * version, and when the file is missing or the stored version differs, it fetches the font
 * description and downloads the file. The download is checked against the server's MD5 before the
 * icon name and version are saved to shared preferences. The business object and downloader are
 * created lazily and reused, and onDestroy cancels both.
 */
package com.tuya.sdk.panel.download.check;

import android.content.Context;
import android.text.TextUtils;

import com.tuya.sdk.panel.common.utils.SharedPreferencesUtils;
import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.sdk.panel.download.Downloader;
import com.tuya.smart.R;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.panel.OkHttpDownloader;
import com.tuya.smart.android.panel.bean.CssTtfBean;

import java.io.File;
import java.io.IOException;

public class IconfontUpdateModel {

    private static final String TAG = "IconfontUpdateModel";
    /**
     * Preference key for the last font version whose download passed the MD5 check; it is written
     * only after such a download.
     */
    public static final String FONTS_TTF_VERSION = "fonts_ttf_version";
    public static final String FONTS_ICON_NAME = "fonts_icon_name";


    private final Context mContext;
    private IconfontBusiness mBussiness;
    private OkHttpDownloader mDownloader;

    /**
     * Version from the check that started the current update, held until the download is verified
     * so the saved version matches the file on disk.
     */
    private String mTTFVersion;
    /**
     * Stops a second download from starting while one is running. It is cleared when the update
     * ends, after a verified download or a failure.
     */
    private boolean isIconfontUpdating;


    public IconfontUpdateModel(Context context) {
        mContext = context;
    }

    public void getIconfontVersion(){
        getCheckBusiness().getIconfontVersion(new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, String s, String s1) {
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, String TTFVersion, String s1) {
                // With no stored version the default is "", so any non-empty server version counts
                // as needing an update.
                boolean isNeedUpdate = !TextUtils.equals(TTFVersion, SharedPreferencesUtils.getParam(FONTS_TTF_VERSION, "").toString());
                boolean isFontsExists = new File(TYRCTFileUtil.getFontsFileName()).exists();
                // Example: stored "3", server "3" and file present means nothing happens; server
                // "4" or a missing file starts an update unless one is already running.
                if ((!isFontsExists || isNeedUpdate) && !isIconfontUpdating) {
                    mTTFVersion = TTFVersion;
                    isIconfontUpdating = true;
                    getTTFUrlFromServer();
                }
            }
        });
    }

    private void getTTFUrlFromServer() {
        getCheckBusiness().getTTF("ttfIconname", new Business.ResultListener<CssTtfBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, CssTtfBean cssTtfBean, String s) {
                // Clearing the flag here lets the next version check try again.
                isIconfontUpdating = false;
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, CssTtfBean cssTtfBean, String s) {
                updateTTF(cssTtfBean);
            }
        });
    }

    private IconfontBusiness getCheckBusiness() {
        if (mBussiness == null) {
            mBussiness = new IconfontBusiness();
        }
        return mBussiness;
    }


    private OkHttpDownloader getOkHttpDownloader() {
        if (mDownloader == null) {
            mDownloader = new OkHttpDownloader(mContext);
        }
        return mDownloader;
    }


    private void updateTTF(final CssTtfBean bean) {
        getOkHttpDownloader().setListener(new Downloader.OnDownloaderListener() {
            @Override
            public void onDownloadProgress(int progresses) {

            }

            @Override
            public void onDownloadFinish(String saveFile) {
                File downloadFile = new File(saveFile);
                boolean isDownloadSuccess = false;
                try {
                    String downloadMd5 = MD5Util.md5AsBase64(downloadFile);
                    // The server value is compared with a Base64 MD5 of the whole downloaded file;
                    // an IOException while hashing counts as a mismatch.
                    if( bean.getTtfFileMd5().equals(downloadMd5)){
                        SharedPreferencesUtils.setParam(FONTS_ICON_NAME, bean.getIconname());
                        isDownloadSuccess = true;
                    }
                } catch (IOException e) {
                }

                if (isDownloadSuccess) {
                    // Saving the version only here means a failed or corrupt download is retried
                    // on the next version check.
                    SharedPreferencesUtils.setParam(FONTS_TTF_VERSION, mTTFVersion);
                    isIconfontUpdating = false;
                } else {
                    // The bad file is removed and the error callback is reused, so the updating
                    // flag is cleared as for any other download error.
                    TYRCTFileUtil.deleteFontsFile();
                    onDownloadError(1012,
                            mContext.getString(R.string.download_error_with_md5_unrectify));
                }
            }

            @Override
            public void onDownloadError(int errorCode, String errorMsg) {
                isIconfontUpdating = false;
            }
        });

        getOkHttpDownloader().download(bean.getTtf(), TYRCTFileUtil.getFontsPath(), bean.getTtfFileSize());
    }

    public void onDestroy() {
        if (mBussiness != null) {
            mBussiness.cancelAll();
        }
        if (mDownloader != null) {
            mDownloader.cancelDownload();
        }
    }
}
