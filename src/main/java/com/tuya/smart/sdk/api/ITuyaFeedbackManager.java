/*
 * Creates feedback tied to an hdId and hdType, and lists feedback types and existing entries.
 * addFeedback answers with the same FeedbackMsgBean type as ITuyaFeedbackMag.addMsg.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.feedback.FeedbackBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackTypeRespBean;

import java.util.List;

public interface ITuyaFeedbackManager {

    void addFeedback(String content, String contact, String hdId, int hdType, ITuyaDataCallback<FeedbackMsgBean> callback);

    void getFeedbackType(ITuyaDataCallback<List<FeedbackTypeRespBean>> callback);

    void getFeedbackList(ITuyaDataCallback<List<FeedbackBean>> callback);
}
