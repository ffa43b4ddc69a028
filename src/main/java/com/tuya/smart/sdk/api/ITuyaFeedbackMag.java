/*
 * Obtained from ITuyaFeedback.getFeedbackMsg for one hdId and hdType; both calls answer through
 * callbacks, not return values.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;

import java.util.List;

/**
 * The messages of one feedback conversation.
 */
public interface ITuyaFeedbackMag {

    /**
     * The created message comes back as a FeedbackMsgBean.
     */
    void addMsg(String content, String contact, ITuyaDataCallback<FeedbackMsgBean> callback);

    void getMsgList(ITuyaDataCallback<List<FeedbackMsgBean>> callback);
}
