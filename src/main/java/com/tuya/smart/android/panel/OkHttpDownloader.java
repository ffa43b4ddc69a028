/*
 * Downloads one file with OkHttp into a directory, writing to a name.download temp file and
 * renaming it to the final name once its length equals the expected size. download checks network
 * and free space, then startDownload resumes a shorter temp file with a Range header, or restarts
 * when the temp file is longer. The response is copied on OkHttp's callback thread, while results
 * are posted to the main thread through mDelivery to the listener set by setListener.
 * cancelDownload sets mInterrupt to stop the copy loop, cancels the call and drops the listener
 * and pending posts.
 */
package com.tuya.smart.android.panel;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.tuya.sdk.panel.download.Downloader;
import com.tuya.smart.R;
import com.tuya.sdk.panel.common.utils.FileUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.network.TuyaSmartNetWork;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDownloader implements Downloader {

    private static final String TAG = "OkHttpDownloader";

    /**
     * Suffix of the partial file; its length on disk is the resume offset.
     */
    private static final String TEMP_SUFFIX = ".download";

    /**
     * 8 KiB chunk used for reading and writing in copy.
     */
    private final int BUFFER_SIZE = 8 * 1024;
    /**
     * Free-space margin of 2 MiB (2,097,152 bytes) required beyond the file size.
     */
    private final long FOR_ENOUGH_SAPCE = 2 * 1024 * 1024;
    /**
     * copy and downloadError share one result space: these two non-negative values plus the
     * negative error codes.
     */
    private final int DOWNLOAD_NOT_STARTED = 0;
    private final int DOWNLOAD_SUCCESS = 1;

    /**
     * Error codes passed to onDownloadError; ERROR_REQUEST and the literal -2 for low space are
     * not public.
     */
    public static final int ERROR_NO_NETWORK = -3;
    public static final int ERROR_NO_SD_CARD = -4;
    public static final int ERROR_URL = -5;
    public static final int ERROR_IO = -6;
    public static final int ERROR_NETWORK = -7;
    private static final int ERROR_REQUEST = -8;

    /**
     * Written by cancelDownload on the caller's thread and read by copy on OkHttp's callback
     * thread, hence volatile.
     */
    private volatile boolean mInterrupt;
    /**
     * Expected final size in bytes; drives the resume decision, the space check, progress and the
     * completion check.
     */
    private long mFileSize;

    private String mUrl;
    private String mFilePath;
    private String mFileAbsolutePath;

    private OkHttpClient mOkHttpClient;
    private Call mCall;

    private final Context mContext;
    private Downloader.OnDownloaderListener mListener;

    private Handler mDelivery;

    public OkHttpDownloader(Context context) {
        this.mContext = context.getApplicationContext();
        initClient();
    }

    /**
     * 初始化下载客户端
     */
    private void initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each timeout is 10000 minutes, about 6.9 days.
        builder.readTimeout(10000L, TimeUnit.MINUTES);
        builder.connectTimeout(10000L, TimeUnit.MINUTES);
        builder.writeTimeout(10000L, TimeUnit.MINUTES);
        mOkHttpClient = builder.build();
        // Main-thread handler used to deliver results from the OkHttp callback thread.
        mDelivery = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setListener(OnDownloaderListener listener) {
        mListener = listener;
    }

    @Override
    public void download(String url, String dirPath, long size) {
        this.mUrl = url;
        this.mFilePath = dirPath;
        this.mFileSize = size;
        // The end of every copy and cancelDownload set the flag; each download starts without it.
        mInterrupt = false;
        boolean preDownloadSuccess = checkDownloadEnvironment();
        if (!preDownloadSuccess) {
            return;
        }
        startDownload();
    }

    private void startDownload() {
        File tempFile = null;

        URL url = null;
        try {
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadError(null, ERROR_URL);
            return;
        }
        File apkfile = new File(mFilePath, new File(url.getFile()).getName());
        tempFile = new File(mFilePath, new File(url.getFile()).getName() + TEMP_SUFFIX);
        mFileAbsolutePath = apkfile.getAbsolutePath();

        // Copies the SDK's common request headers onto the download request.
        Map<String, String> requestHeaders = TuyaSmartNetWork.getRequestHeaders();
        Request.Builder request = new Request.Builder().url(url).tag(url);

        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        Request request1 = request.build();

        long prviousFileSize = 0L;
        // Resume rules by temp length versus mFileSize: longer is deleted and fetched from zero,
        // shorter requests the rest, equal skips the network.
        if (tempFile.exists()) {
            prviousFileSize = tempFile.length();
            if (prviousFileSize > mFileSize) {
                tempFile.delete();
                prviousFileSize = 0L;
            } else if (prviousFileSize < mFileSize) {
                // For mFileSize 1000 and a 400-byte temp file this sends Range bytes=400-, and
                // copy appends after byte 400.
                request1 = request1.newBuilder().url(url).tag(url).addHeader("Range", "bytes=" + prviousFileSize + "-").build();
            }
        }
        if (prviousFileSize != mFileSize) {
            // Cancels any earlier call on this instance before starting a new one.
            cancelCall();
            mCall = mOkHttpClient.newCall(request1);
            final File finalTempFile = tempFile;
            mCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("TAG", "error ", e);
                    mDelivery.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadError(null, ERROR_REQUEST);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    // Runs on OkHttp's thread, so the whole blocking copy happens here rather than
                    // on the main thread.
                    InputStream input = response.body().byteStream();
                    RandomAccessFile outputStream;
                    try {
                        outputStream = new RandomAccessFile(finalTempFile, "rw");
                        final int result = copy(input, outputStream);
                        // A failed or interrupted copy deletes the temp file, so the next attempt
                        // starts from zero instead of resuming.
                        if (result != DOWNLOAD_SUCCESS) {
                            FileUtil.deleteFileSafely(finalTempFile);
                            mDelivery.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Passing the response appends its HTTP status code to the
                                    // error message.
                                    downloadError(response, result);
                                }
                            });
                        } else {
                            // Success is reported only when the renamed file exists with exactly
                            // mFileSize bytes; otherwise no callback is posted.
                            finalTempFile.renameTo(apkfile);
                            if (apkfile.exists() && mFileSize == apkfile.length()) {
                                mDelivery.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadSuccess();
                                    }
                                });
                            } else {
                                FileUtil.deleteFileSafely(finalTempFile);
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        mDelivery.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadError(response, ERROR_IO);
                            }
                        });
                    }
                }
            });
        } else {
            // Temp file already complete: rename and report success directly on the calling
            // thread, without a post.
            tempFile.renameTo(apkfile);
            if (apkfile.exists() && mFileSize == apkfile.length()) {
                downloadSuccess();
            }
        }
    }

    private void downloadSuccess() {
        // Reports the final path computed in startDownload, not the temp path.
        if (mListener != null) {
            mListener.onDownloadFinish(mFileAbsolutePath);
        }
    }

    private void downloadError(Response response, int result) {
        // Maps a copy result or error code to listener calls: 0 reports nothing, 1 counts as
        // finished, and errors build a message.
        switch (result) {
            case DOWNLOAD_NOT_STARTED:
                break;
            case DOWNLOAD_SUCCESS:
                if (mListener != null) {
                    mListener.onDownloadFinish(mFileAbsolutePath);
                }
                break;
            default:
                if (mListener != null) {
                    switch (result) {
                        // No-network is already reported by checkDownloadEnvironment, and
                        // no-SD-card produces no callback here.
                        case ERROR_NO_NETWORK:
                            break;
                        case ERROR_NO_SD_CARD:
                            break;
                        case ERROR_IO:
                            // Message is the network-error string, the code and the status:
                            // ERROR_IO with a 404 response ends in -6 404, without a response in
                            // -6 --.
                            mListener.onDownloadError(ERROR_IO, mContext.getString(R.string.ty_network_error) + ERROR_IO + getHeadInfoForCDN(response));
                            break;
                        case ERROR_NETWORK:
                            mListener.onDownloadError(ERROR_NETWORK, mContext.getString(R.string.ty_network_error) + ERROR_NETWORK + getHeadInfoForCDN(response));
                            break;
                        case ERROR_URL:
                            mListener.onDownloadError(ERROR_URL, mContext.getString(R.string.ty_network_error) + ERROR_URL + getHeadInfoForCDN(response));
                            break;
                        case ERROR_REQUEST:
                            // ERROR_REQUEST comes from onFailure, where no response exists, so no
                            // status is appended.
                            mListener.onDownloadError(ERROR_REQUEST, mContext.getString(R.string.ty_network_error) + ERROR_REQUEST);
                            break;
                    }
                }
                break;
        }
    }

    private String getHeadInfoForCDN(Response response) {
        if (response == null) {
            return " --";
        }
        return " " + String.valueOf(response.code());
    }

    /**
     * 下载前准备工作和环境检查
     *
     * @return 是否允许下载
     */
    private boolean checkDownloadEnvironment() {
        boolean preDownloadSuccess;
        // Checks run in order, network then free space; each failure reports to the listener and
        // returns false.
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            preDownloadSuccess = false;
            if (mListener != null) {
                mListener.onDownloadError(ERROR_NO_NETWORK, mContext.getString(R.string.ty_network_error));
            }
            return preDownloadSuccess;
        }

        File storePath = new File(mFilePath);
        if (!storePath.exists()) {
            // Creates the target directory so StatFs has a path to query.
            storePath.mkdirs();
        }

        StatFs statfs = null;
        long totalSpace = 0;
        try {
            statfs = new StatFs(storePath.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (statfs != null) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                totalSpace = statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong();
            } else {
                // Older APIs return ints, so both are widened to long before multiplying to avoid
                // overflow.
                totalSpace = (long) statfs.getAvailableBlocks() * (long) statfs.getBlockSize();
            }
        }
        Log.d("totalSpace", String.valueOf(totalSpace));
        Log.d("totalSpace", String.valueOf(mFileSize));
        // Needs the full size plus 2 MiB even when resuming: a 10 MiB file requires 12 MiB
        // (12,582,912 bytes) available.
        if (totalSpace < (mFileSize + FOR_ENOUGH_SAPCE)) {
            preDownloadSuccess = false;
            if (null != mListener) {
                mListener.onDownloadError(-2, "local_space_no_enough");
            }
            return preDownloadSuccess;
        }

        preDownloadSuccess = true;
        return preDownloadSuccess;
    }

    private int copy(InputStream input, RandomAccessFile out) {
        if (input == null || out == null) {
            return ERROR_IO;
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        FileChannel fc = null;
        // Starts as DOWNLOAD_SUCCESS and only the final length check can downgrade it; earlier
        // failures return directly.
        int downloadResult = 1;
        try {
            try {
                fc = out.getChannel();
                // Writing from the current file end appends to a resumed partial file.
                fc.position(out.length());
            } catch (IOException e) {
                e.printStackTrace();
                return ERROR_IO;
            }
            // Ends at end of stream, which sets mInterrupt itself, or when cancelDownload sets it.
            while (!mInterrupt) {
                int n = 0;
                try {
                    n = in.read(buffer, 0, BUFFER_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                    return ERROR_NETWORK;
                }
                if (n != -1) {
                    long downloadSize = 0;
                    try {
                        fc.write(ByteBuffer.wrap(buffer, 0, n));
                        downloadSize = fc.size();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return ERROR_IO;
                    }
                    // Progress counts the whole file on disk, resumed bytes included: 400 earlier
                    // plus 100 new of 1000 gives 50.
                    int progress = (int) (downloadSize * 100 / mFileSize);
                    Downloader.OnDownloaderListener listener = mListener;
                    if (listener != null) {
                        listener.onDownloadProgress(progress);
                    }
                } else {
                    mInterrupt = true;
                }
            }

            try {
                // Any length other than mFileSize, including a cancelled or short stream, is
                // reported as ERROR_NETWORK.
                if (mFileSize != out.length()) {
                    downloadResult = ERROR_NETWORK;
                    L.d(TAG, "mFileSize: " + mFileSize);
                } else {
                    L.d(TAG, "mFileSize: success " +mFileSize);
                }
            } catch (IOException e) {
                e.printStackTrace();
                downloadResult = ERROR_NETWORK;
            }
        } finally {
            // The finally block closes the file, both streams and the channel on every path,
            // including the early returns above.
            try {
                out.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            try {
                input.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }
            if (null != fc) {
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return downloadResult;
    }

    @Override
    public void cancelDownload() {
        mInterrupt = true;
        // Without a URL nothing has been started, so only the flag is set and the listener is
        // kept.
        if (!TextUtils.isEmpty(mUrl)) {
            cancelCall();
            mListener = null;
            // Drops queued result posts so no callback arrives after cancelling.
            mDelivery.removeCallbacksAndMessages(null);
        }
    }

    private void cancelCall() {
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
        }
    }
}
