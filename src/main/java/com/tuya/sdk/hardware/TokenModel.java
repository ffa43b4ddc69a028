/*
 * Queries the cloud for the devices that registered with a pairing token. requestActiveTokenAsync
 * hands the answer straight to a callback, while requestActiveToken, fetchActiveToken and
 * fetchActiveTokenList all go through query and deliver it as Handler messages to the activator.
 * The three query callers differ only in the id filter: null keeps every successful device, and a
 * collection keeps only the listed ids. Messages go to the handler given to the constructor, so
 * they arrive on that handler's thread. The optional config listener only receives trace steps.
 */
package com.tuya.sdk.hardware;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.tuya.smart.android.config.bean.ConfigErrorRespBean;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the cloud which devices registered with a pairing token and posts the answer to the
 * activator's handler: 9 with the devices, 18 with the devices that reported errors, 8 on failure.
 */
public class TokenModel implements ActivatorModel {
    public static final int WHAT_TOKEN_FAILURE = 8;
    public static final int WHAT_DEVICE_LIST = 9;
    public static final int WHAT_ERROR_LIST = 18;

    private final Handler handler;
    private final ActivatorApi api = new ActivatorApi();
    /**
     * Set by setConfigListener and may stay null, in which case trace does nothing.
     */
    private ConfigCallback configListener;

    public TokenModel(Context context, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void requestActiveToken(String token) {
        // A null filter means every device in the success list is posted.
        query(token, null);
    }

    @Override
    public void setConfigListener(ConfigCallback callback) {
        this.configListener = callback;
    }

    /**
     * Posts only the device devId out of those that registered with the token.
     */
    @Override
    public void fetchActiveToken(String token, String devId) {
        query(token, Collections.singleton(devId));
    }

    /**
     * Posts only the devices named in ids out of those that registered with the token.
     */
    @Override
    public void fetchActiveTokenList(ArrayList<String> ids, String activeToken) {
        query(activeToken, ids);
    }

    /**
     * Tells the callback whether any device registered with the token yet; timeout is unused.
     */
    @Override
    public void requestActiveTokenAsync(String token, Long timeout, final IResultCallback cb) {
        api.queryDevicesByToken(token, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                if (cb != null) {
                    cb.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                if (cb == null) {
                    return;
                }
                // Success means at least one device in the success list. An empty or missing list
                // becomes an error with code NO_DEVICE, so each response gives the callback
                // exactly one of onSuccess or onError.
                if (bizResult != null && bizResult.getSuccessDevices() != null && !bizResult.getSuccessDevices().isEmpty()) {
                    cb.onSuccess();
                } else {
                    cb.onError("NO_DEVICE", "no device registered with the token yet");
                }
            }
        });
    }

    /**
     * ids are matched with contains against each device's id. For example, ids ["a","c"] with
     * success devices a, b and c posts [a, c], and an empty collection posts an empty list.
     */
    private void query(String token, final Collection<String> ids) {
        api.queryDevicesByToken(token, new Business.ResultListener<ConfigDevResp>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                // The failure is traced before its message is posted.
                trace("token_request_failure");
                Result result = new Result();
                result.errorCode = bizResponse.getErrorCode();
                result.error = bizResponse.getErrorMsg();
                post(WHAT_TOKEN_FAILURE, result);
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ConfigDevResp bizResult, String apiName) {
                ArrayList<GwDevResp> devices = new ArrayList<>();
                // A null result or null success list leaves the list empty, and that empty list is
                // still posted below.
                if (bizResult != null && bizResult.getSuccessDevices() != null) {
                    for (GwDevResp device : bizResult.getSuccessDevices()) {
                        if (ids == null || ids.contains(device.getId())) {
                            devices.add(device);
                        }
                    }
                }
                // Error devices skip the id filter, and each becomes a ConfigErrorRespBean
                // carrying only its id.
                if (bizResult != null && bizResult.getErrorDevices() != null && !bizResult.getErrorDevices().isEmpty()) {
                    ArrayList<ConfigErrorRespBean> errors = new ArrayList<>();
                    for (GwDevResp failed : bizResult.getErrorDevices()) {
                        ConfigErrorRespBean error = new ConfigErrorRespBean();
                        error.id = failed.getId();
                        errors.add(error);
                    }
                    // This is sent before the device list, so for one response the handler
                    // receives 18 ahead of 9.
                    post(WHAT_ERROR_LIST, new Result(errors));
                }
                // This is posted on every successful response, even when no device matched.
                post(WHAT_DEVICE_LIST, new Result(devices));
            }
        });
    }

    private void trace(String step) {
        if (configListener != null) {
            Map<String, String> params = new HashMap<>();
            params.put("step", step);
            configListener.trace(null, params);
        }
    }

    /**
     * obtainMessage takes the Message from the pool and targets it at this handler, so the handler
     * passed to the constructor must not be null.
     */
    private void post(int what, Result result) {
        Message message = handler.obtainMessage(what, result);
        handler.sendMessage(message);
    }

    @Override
    public void onDestroy() {
        api.cancelAll();
    }
}
