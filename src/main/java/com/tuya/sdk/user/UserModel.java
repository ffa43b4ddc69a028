/*
 * Wraps the user-related UserApi requests in callback-style methods. Each public method passes one
 * anonymous Business.ResultListener to a single UserApi call. On success the listener hands the
 * parsed payload unchanged to ITuyaResultCallback.onSuccess. On failure it passes only the error
 * code and message from the BusinessResponse to onError. All methods share the one UserApi created
 * in the constructor, which onDestroy tears down, so requests should be issued between
 * construction and onDestroy.
 */
package com.tuya.sdk.user;

import android.content.Context;

import com.tuya.sdk.user.bean.ThirdIntegrationBean;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.user.bean.CommonConfigBean;
import com.tuya.smart.home.sdk.bean.MessageHasNew;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.bean.UserExBean;
import com.tuya.smart.lighting.sdk.bean.UserPermissionData;
import com.tuya.smart.sdk.bean.message.MessageBean;

import java.util.ArrayList;

public class UserModel extends BaseModel {
    /**
     * Created once per model and used by every request method below, so all listeners of one model
     * ride on the same UserApi.
     */
    public UserApi business;

    public UserModel(Context context) {
        super(context);
        business = new UserApi();
    }

    @Override
    public void onDestroy() {
        // The UserApi is the only resource this model creates, so destroying the model means
        // destroying it.
        business.onDestroy();
    }

    /**
     * Requests the message list; whatever list the response parsed into, including an empty one,
     * is passed straight to the callback without filtering or copying.
     */
    public void getMessages(final ITuyaResultCallback<ArrayList<MessageBean>> callback) {
        business.getMessageList(new Business.ResultListener<ArrayList<MessageBean>>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<MessageBean> o, String s) {
                handleSuccess(businessResponse, o, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<MessageBean> o, String s) {
                handleError(businessResponse, o, s);
            }


            // The failed payload and the trailing string are dropped; the caller sees only the
            // response's error code and message, and callback must be non-null because it is
            // dereferenced here.
            private void handleError(BusinessResponse businessResponse, ArrayList<MessageBean> o, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            // Success forwards only the payload; the BusinessResponse and the string argument are
            // not inspected, so no extra success check happens here.
            private void handleSuccess(BusinessResponse businessResponse, ArrayList<MessageBean> o, String s) {
                callback.onSuccess(o);


            }
        });
    }


    /**
     * Fetches the user's permission data and forwards it unchanged, using the same success and
     * error split as getMessages.
     */
    public void getUserPermission(final ITuyaResultCallback<UserPermissionData> callback) {
        business.getUserPermissions(new Business.ResultListener<UserPermissionData>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, UserPermissionData o, String s) {
                handleSuccess(businessResponse, o, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, UserPermissionData o, String s) {
                handleError(businessResponse, o, s);
            }


            // Error path reads code and message from the BusinessResponse, never from the
            // UserPermissionData argument.
            private void handleError(BusinessResponse businessResponse, UserPermissionData o, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse businessResponse, UserPermissionData o, String s) {
                callback.onSuccess(o);


            }
        });
    }

    /**
     * Asks the server whether new messages exist and delivers the resulting MessageHasNew object
     * as parsed.
     */
    public void getHasNewMessage(final ITuyaResultCallback<MessageHasNew> callback) {
        business.hasNewMessage(new Business.ResultListener<MessageHasNew>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, MessageHasNew o, String s) {
                handleSuccess(businessResponse, o, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, MessageHasNew mhn, String s) {
                handleError(businessResponse, mhn, s);
            }


            // Same error mapping as the other methods: mhn and s are ignored and only the
            // response's code and message reach the caller.
            private void handleError(BusinessResponse businessResponse, MessageHasNew mhn, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse businessResponse, MessageHasNew mhn, String s) {
                callback.onSuccess(mhn);


            }
        });
    }

    /**
     * Despite its name, this calls hasNewUserMessage, and the Boolean from that request is what
     * the callback receives.
     */
    public void getUserStatus(final ITuyaResultCallback<Boolean> callback) {
        business.hasNewUserMessage(new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean o, String s) {
                handleSuccess(businessResponse, o, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean o, String s) {
                handleError(businessResponse, o, s);
            }


            // A failure reports the response's error code and message; the Boolean the listener
            // got is not forwarded.
            private void handleError(BusinessResponse businessResponse, Boolean o, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse businessResponse, Boolean o, String s) {
                callback.onSuccess(o);


            }
        });

    }

    /**
     * Passes type, msgIds and devId to UserApi.removeMessages untouched; msgIds stays one String
     * with no splitting or checking here, and the Boolean answer goes to the callback.
     */
    public void removeMessages(int type,String msgIds,String devId, final ITuyaResultCallback<Boolean> callback) {
        business.removeMessages(type, msgIds, devId, new Business.ResultListener<Boolean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean o, String s) {
                handleSuccess(businessResponse, o, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean o, String s) {
                handleError(businessResponse, o, s);
            }


            // On failure the caller gets the error code and message, not the Boolean, so no
            // partial-removal result is reported.
            private void handleError(BusinessResponse businessResponse, Boolean o, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse businessResponse, Boolean o, String s) {
                callback.onSuccess(o);


            }
        });
    }

    /**
     * Loads common configuration through the getCommonConfigV1 request and delivers the parsed
     * CommonConfigBean.
     */
    public void getCommonConfig(final ITuyaResultCallback<CommonConfigBean> callback) {
        business.getCommonConfigV1(new Business.ResultListener<CommonConfigBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, CommonConfigBean commonConfigBean, String s) {
                handleSuccess(businessResponse, commonConfigBean, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, CommonConfigBean commonConfigBean, String s) {
                handleError(businessResponse, commonConfigBean, s);
            }


            // The CommonConfigBean handed to onFailure is discarded; only the error code and
            // message are reported.
            private void handleError(BusinessResponse businessResponse, CommonConfigBean commonConfigBean, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse businessResponse, CommonConfigBean commonConfigBean, String s) {
                callback.onSuccess(commonConfigBean);


            }
        });
    }

    /**
     * Fetches the list of third-party integrations; the ArrayList of ThirdIntegrationBean goes to
     * the caller as received.
     */
    public void getThirdIntegrations(final ITuyaResultCallback<ArrayList<ThirdIntegrationBean>> callback) {
        business.getThirdIntegrations(new Business.ResultListener<ArrayList<ThirdIntegrationBean>>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<ThirdIntegrationBean> o, String s) {
                handleSuccess(businessResponse, o, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, ArrayList<ThirdIntegrationBean> o, String s) {
                handleError(businessResponse, o, s);
            }


            private void handleError(BusinessResponse businessResponse, ArrayList<ThirdIntegrationBean> o, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            private void handleSuccess(BusinessResponse businessResponse, ArrayList<ThirdIntegrationBean> o, String s) {
                callback.onSuccess(o);


            }
        });
    }

    /**
     * The UserExBean comes from UserApi.getAdminDetail, so the extended user data here is whatever
     * that request returns.
     */
    public void getUserEx(final ITuyaResultCallback<UserExBean> callback) {
        business.getAdminDetail(new Business.ResultListener<UserExBean>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, UserExBean o, String s) {
                handleSuccess(businessResponse, o, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, UserExBean o, String s) {
                handleError(businessResponse, o, s);
            }


            private void handleError(BusinessResponse businessResponse, UserExBean o, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            // The bean is forwarded without null checks; a response without data reaches the
            // caller as whatever the listener was given.
            private void handleSuccess(BusinessResponse businessResponse, UserExBean o, String s) {
                callback.onSuccess(o);


            }
        });
    }
}
