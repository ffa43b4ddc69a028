/*
 * Acts as a process-wide singleton that implements the public feedback manager on top of
 * FeedbackBusiness. Each method sends one request and adapts the Business.ResultListener reply to
 * an ITuyaDataCallback. On failure it forwards the error code and message taken from
 * BusinessResponse. On success it forwards the parsed result. All calls share the one
 * FeedbackBusiness held by the singleton.
 */
package com.tuya.sdk.personallib;

import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaFeedbackManager;
import com.tuya.smart.sdk.bean.feedback.FeedbackBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackTypeRespBean;

import java.util.ArrayList;
import java.util.List;

public class FeedbackManagerImpl implements ITuyaFeedbackManager {
    /**
     * Created lazily by getInstance. It is volatile so that a thread reading it after creation
     * sees the fully built object.
     */
    public static volatile FeedbackManagerImpl instance;

    /**
     * The first call creates the instance. Every later call returns that same object.
     */
    public static synchronized FeedbackManagerImpl getInstance() {
        if (instance == null) {
            synchronized (FeedbackManagerImpl.class) {
                if (instance == null) {
                    instance = new FeedbackManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * A single request helper shared by all three methods of the singleton.
     */
    public FeedbackBusiness feedbackBusiness = new FeedbackBusiness();

    @Override
    public void addFeedback(final String content, String contact, String hdId, int hdType, final ITuyaDataCallback<FeedbackMsgBean> callback) {
        feedbackBusiness.submitFeedback(content, contact, hdId, hdType, new Business.ResultListener<FeedbackMsgBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, FeedbackMsgBean bizResult, String apiName) {
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, FeedbackMsgBean bizResult, String apiName) {
                // Stores the submitted text on the result, so the caller gets back its own content
                // alongside what the server returned.
                bizResult.setContent(content);
                callback.onSuccess(bizResult);
            }
        });
    }

    @Override
    public void getFeedbackType(final ITuyaDataCallback<List<FeedbackTypeRespBean>> callback) {
        feedbackBusiness.queryFeedbackTypes(new Business.ResultListener<ArrayList<FeedbackTypeRespBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<FeedbackTypeRespBean> bizResult, String apiName) {
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<FeedbackTypeRespBean> bizResult, String apiName) {
                // The parsed ArrayList is handed over as the List the callback expects, with no
                // extra conversion.
                callback.onSuccess(bizResult);
            }
        });
    }

    @Override
    public void getFeedbackList(final ITuyaDataCallback<List<FeedbackBean>> callback) {
        feedbackBusiness.queryFeedbackList(new Business.ResultListener<ArrayList<FeedbackBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<FeedbackBean> bizResult, String apiName) {
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<FeedbackBean> bizResult, String apiName) {
                callback.onSuccess(bizResult);
            }
        });
    }
}
