/*
 * Contract for a cancellable file download that reports progress, an error code with a message, or
 * the saved file's full path to one registered listener.
 */
package com.tuya.sdk.panel.download;

public interface Downloader {

    // 设置回调
    void setListener(OnDownloaderListener listener);

    void download(String url, String savePath, long sizeInB);

    void cancelDownload();

    interface OnDownloaderListener {

        /**
         * Negative error code passed to onDownloadError. TuyaUIDownloader forwards such codes as
         * their decimal string, here "-2".
         */
        int ERROR_NOT_ENOUGH_SPACE = -2;

        void onDownloadProgress(int value);

        void onDownloadError(int errCode, String message);

        // 下载完成返回下载的文件全路径
        void onDownloadFinish(String zipFilePath);
    }
}
