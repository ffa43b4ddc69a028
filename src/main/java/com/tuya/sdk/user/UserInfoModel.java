/*
 * Uploads a user avatar in three chained asynchronous steps. It requests a signed storage target,
 * PUTs the file there with OkHttp using the signed headers, then sends a user-info update carrying
 * the file name as the head image. When that update succeeds, the cached user's head picture is
 * refreshed and saved. Failures at each step go both to the base model's resultError and to the
 * caller's callback. onDestroy releases the shared business object.
 */
package com.tuya.sdk.user;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tuya.sdk.user.bean.StorageSign;
import com.tuya.sdk.user.bean.UserInfoBean;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.android.user.bean.User;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UserInfoModel extends BaseModel {
    /**
     * Passed to resultSuccess once the info update succeeds; every error path reports through
     * resultError with 10000 instead.
     */
    public static final int UPDATE_SUCCESS_CODE = 20001;
    /**
     * Serves both network steps, the upload-sign request and the user-info update.
     */
    public final UserApi business = new UserApi();

    public UserInfoModel(Context context, SafeHandler handler) {
        super(context, handler);
        this.mContext = context;
    }

    /**
     * fileName is used twice: as the name in the sign request and later as the head image value
     * sent in the update. The failure paths here call callback without a null check, so callers
     * pass a non-null one.
     */
    public void uploadAvatar(final String fileName, final File file, final IBooleanCallback callback) {
        business.getUploadSign(fileName, "image", "PUT", "avatar", new Business.ResultListener<StorageSign>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, StorageSign storageSign, String s) {
                // Each failure is reported twice, to the base model and to the caller, with the
                // server's code and message.
                resultError(10000, businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, StorageSign result, String s) {
                putFileToStorage(result, file, fileName, callback);
            }
        });
    }

    /**
     * Content-Type from the signed headers becomes the body's media type. Without headers or
     * without that key, the method returns and no callback fires.
     */
    private void putFileToStorage(StorageSign sign, File file, final String fileName, final IBooleanCallback callback) {
        if (sign.getHeaders() == null)
            return;

        String contentType = sign.getHeaders().get("Content-Type");
        if (contentType == null)
            return;

        MediaType type = MediaType.parse(contentType);
        Request.Builder builder = new Request.Builder().url(sign.getUrl()).put(RequestBody.create(type, file));

        // Every signed header, Content-Type included, is added to the request.
        for (Map.Entry<String, String> headers : sign.getHeaders().entrySet()) {
            builder.addHeader(headers.getKey(), headers.getValue());
        }
        Request request = builder.build();
        // enqueue runs the call asynchronously, so these callbacks fire on OkHttp's threads, not
        // the caller's.
        TuyaSmartNetWork.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The IOException message serves as both error code and message.
                callback.onError(e.getMessage(), e.getMessage());
                resultError(10000, e.getMessage(), e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only a successful HTTP response moves on to updating the user info.
                if (!response.isSuccessful()) {
                    // A status such as 403 becomes the error code string "403", paired with the
                    // HTTP reason message.
                    callback.onError(String.valueOf(response.code()), response.message());
                    resultError(10000, String.valueOf(response.code()), response.message());
                    return;
                }
                updateUserInfo(fileName, callback);
            }
        });
    }

    /**
     * Carries the cached user's current nickname alongside the new head image.
     */
    private void updateUserInfo(String headImg, final IBooleanCallback callback) {
        final User user = UserCache.getInstance().getUser();
        if (user != null) {
            final UserInfoBean params = new UserInfoBean();
            params.setHeadImg(headImg);
            params.setNickname(user.getNickName());
            business.modifyUserInfo(params, new Business.ResultListener<UserInfoBean>() {
                @Override
                public void onFailure(BusinessResponse businessResponse, UserInfoBean userInfoBean, String businessTag) {
                    resultError(10000, businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                    callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse businessResponse, UserInfoBean userInfoBean, String businessTag) {
                    // Re-reads the cache at response time instead of using the user captured
                    // before the request.
                    User user = UserCache.getInstance().getUser();
                    // Only a non-null returned head image replaces the cached head picture; the
                    // user is saved either way.
                    if (userInfoBean.getHeadImg() != null) {
                        user.setHeadPic(userInfoBean.getHeadImg());
                    }
                    UserCache.getInstance().saveUser(user);
                    resultSuccess(UPDATE_SUCCESS_CODE, businessTag);
                    callback.onSuccess();
                }
            });
        } else if (callback != null) {
            // With no cached user, no request is sent; callback is null-checked only on this path.
            callback.onError("2309", "user==null");
        }
    }

    /**
     * Tears down the business object; call it when the model is no longer used.
     */
    public void onDestroy() {
        if (business != null)
            business.onDestroy();
    }
}
