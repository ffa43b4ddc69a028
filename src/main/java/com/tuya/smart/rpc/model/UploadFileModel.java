/*
 * Works in two asynchronous steps: a signed-request API call returns FileUploadData with a url and
 * headers, then an OkHttp PUT sends the file there with every returned header. A failed sign step
 * goes straight to the listener; the storage step's outcome is posted to the main thread by
 * deliver. Either way the listener receives the sign step's response, data and apiName, so a
 * failure after signing still carries the signed data. upload returns at once, before either step
 * finishes.
 */
package com.tuya.smart.rpc.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file to the cloud's storage: the cloud signs a PUT for the file name
 * (tuya.m.storage.upload.sign, as the user module signs its avatars), then the file is put there.
 */
public class UploadFileModel extends Business {
    private static final String API_UPLOAD_SIGN = "tuya.m.storage.upload.sign";
    /**
     * Bound to the main looper, so deliver runs listener callbacks on the UI thread rather than on
     * OkHttp's worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The signed place of an uploaded file: its address and the headers the PUT carries.
     */
    public static class FileUploadData {
        public String url;
        public Map<String, String> headers;

        public String getUrl() {
            return url;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    public UploadFileModel(Context context) {
    }

    public void upload(String fileName, final File file, String type, String biz, final ResultListener<FileUploadData> listener) {
        // Version 2.0 of the sign API, marked as needing a logged-in session.
        ApiParams apiParams = new ApiParams(API_UPLOAD_SIGN, "2.0");
        apiParams.setSessionRequire(true);
        apiParams.putPostData("uploadFileName", fileName);
        apiParams.putPostData("type", type);
        // Asks for a signature for PUT, which matches the put() request built after signing.
        apiParams.putPostData("method", "PUT");
        apiParams.putPostData("biz", biz);
        asyncRequest(apiParams, FileUploadData.class, new ResultListener<FileUploadData>() {
            @Override
            public void onFailure(BusinessResponse response, FileUploadData data, String apiName) {
                // Passed on directly, not through deliver, so this path does not re-post to the
                // main thread.
                listener.onFailure(response, data, apiName);
            }

            @Override
            public void onSuccess(final BusinessResponse response, final FileUploadData data, final String apiName) {
                // Exact key lookup; without a header map or without this key, the body goes out
                // with no media type.
                String contentType = data.headers == null ? null : data.headers.get("Content-Type");
                // data.url must be a valid http or https address, or Request.Builder.url throws
                // inside this callback.
                Request.Builder builder = new Request.Builder().url(data.url)
                        .put(RequestBody.create(contentType == null ? null : MediaType.parse(contentType), file));
                // Every signed header is added exactly as given, Content-Type included.
                if (data.headers != null) {
                    for (Map.Entry<String, String> header : data.headers.entrySet()) {
                        builder.addHeader(header.getKey(), header.getValue());
                    }
                }
                TuyaSmartNetWork.getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // No HTTP response at all, such as a network error, is reported as a
                        // failure.
                        deliver(false, response, data, apiName, listener);
                    }

                    @Override
                    public void onResponse(Call call, Response storage) {
                        // Only a 2xx status counts, so a 403 from storage gives ok = false; the
                        // response body is never read.
                        boolean ok = storage.isSuccessful();
                        // Closed before delivering so the connection is released.
                        storage.close();
                        deliver(ok, response, data, apiName, listener);
                    }
                });
            }
        });
    }

    /**
     * Chooses onSuccess or onFailure by ok, on the main thread; the parameters are final so the
     * Runnable can capture them.
     */
    private void deliver(final boolean ok, final BusinessResponse response, final FileUploadData data, final String apiName,
                         final ResultListener<FileUploadData> listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onSuccess(response, data, apiName);
                } else {
                    listener.onFailure(response, data, apiName);
                }
            }
        });
    }
}
