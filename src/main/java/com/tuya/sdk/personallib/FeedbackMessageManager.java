/*
 * Serves feedback messages for one hdId and hdType pair. The constructor binds a FeedbackModel to
 * the application context, a null argument and that pair. addMsg and getMsgList then forward
 * straight to the model.
 */
package com.tuya.sdk.personallib;

import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaFeedbackMag;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;

import java.util.List;

public class FeedbackMessageManager implements ITuyaFeedbackMag {

    public FeedbackModel feedbackBusiness;

    public FeedbackMessageManager(String hdId, int hdType) {
        feedbackBusiness = new FeedbackModel(TuyaSdk.getApplication(),
                null, hdId, hdType);
    }

    @Override
    public void addMsg(String content, String s, ITuyaDataCallback<FeedbackMsgBean> iTuyaDataCallback) {
        // The content and second string pass unchanged to submitFeedback, which reports through
        // the given callback.
        feedbackBusiness.submitFeedback(content, s, iTuyaDataCallback);
    }

    @Override
    public void getMsgList(ITuyaDataCallback<List<FeedbackMsgBean>> iTuyaDataCallback) {
        feedbackBusiness.fetchFeedbackList(iTuyaDataCallback);
    }
}
