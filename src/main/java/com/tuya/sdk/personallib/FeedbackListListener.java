/*
 * Receives the result of the feedback-list request. Failures go straight to the callback with the
 * server's error code and message. Successes go to a background FeedbackSyncRunnable, which stores
 * the rows and reports the cached list later. The model and callback are kept in fields so the
 * runnables can reach them.
 */
package com.tuya.sdk.personallib;

import android.os.AsyncTask;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgListBean;

public class FeedbackListListener implements Business.ResultListener<FeedbackMsgListBean> {

    public final ITuyaDataCallback callback;
    public final FeedbackModel model;

    public FeedbackListListener(FeedbackModel model, ITuyaDataCallback callback) {
        this.model = model;
        this.callback = callback;
    }

    @Override
    public void onFailure(BusinessResponse businessResponse, FeedbackMsgListBean bean, String s) {
        if (callback != null) {
            callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
        }
    }

    @Override
    public void onSuccess(BusinessResponse businessResponse, FeedbackMsgListBean bean, String s) {
        // AsyncTask.execute uses the serial executor, so database writes leave the calling thread
        // and sync tasks run one after another.
        AsyncTask.execute(new FeedbackSyncRunnable(this,bean));
    }
}
