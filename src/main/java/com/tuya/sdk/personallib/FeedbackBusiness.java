/*
 * Builds the parameters for each cloud call and hands them to the inherited async request methods.
 * The caller's listener gets the result parsed into the class each method names. Every call goes
 * through params, so all of them share version 1.0 and require a logged-in session.
 */
package com.tuya.sdk.personallib;

import com.tuya.sdk.user.UserApi;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.sdk.bean.feedback.FeedbackBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgListBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackTypeRespBean;
import com.tuya.smart.sdk.bean.message.MessageListBean;

import java.util.ArrayList;

/**
 * Cloud calls of the message center and of feedback. The message list, removal and has-new calls
 * are the user API's; the others are named after their methods (the code named none).
 */
public class FeedbackBusiness extends UserApi {

    /**
     * Public API names, so other classes can refer to the same call.
     */
    public static final String MSG_PAGE_LIST_API = "tuya.m.msg.page.list";
    public static final String MSG_TYPE_LIST_API = "tuya.m.msg.type.list";
    public static final String MSG_SRC_LIST_API = "tuya.m.msg.src.list";
    public static final String MSG_MAX_TIME_API = "tuya.m.msg.max.time";
    public static final String MSG_DELETE_API = "tuya.m.msg.delete";
    public static final String FEEDBACK_SUBMIT_API = "tuya.m.feedback.submit";
    public static final String FEEDBACK_TYPE_LIST_API = "tuya.m.feedback.type.list";
    public static final String FEEDBACK_LIST_API = "tuya.m.feedback.list";
    public static final String FEEDBACK_MSG_LIST_API = "tuya.m.feedback.msg.list";

    /**
     * The one place that sets the version and the session requirement; a call built another way
     * would lose both.
     */
    private static ApiParams params(String api) {
        ApiParams apiParams = new ApiParams(api, "1.0");
        apiParams.setSessionRequire(true);
        return apiParams;
    }

    /**
     * startTime and endTime are posted as given; offset and limit page through the results.
     */
    public void getMessageList(int offset, int limit, long startTime, long endTime, ResultListener<MessageListBean> listener) {
        ApiParams apiParams = params(MSG_PAGE_LIST_API);
        apiParams.putPostData("offset", offset);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("startTime", startTime);
        apiParams.putPostData("endTime", endTime);
        asyncRequest(apiParams, MessageListBean.class, listener);
    }

    public void getMessageListByMsgType(int offset, int limit, int msgType, ResultListener<MessageListBean> listener) {
        ApiParams apiParams = params(MSG_TYPE_LIST_API);
        apiParams.putPostData("offset", offset);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("msgType", msgType);
        asyncRequest(apiParams, MessageListBean.class, listener);
    }

    /**
     * Shares its parameters with the cached variant through srcParams, so the two always send the
     * same fields.
     */
    public void getMessageListByMsgSrcId(int offset, int limit, int msgType, String msgSrcId, ResultListener<MessageListBean> listener) {
        asyncRequest(srcParams(offset, limit, msgType, msgSrcId), MessageListBean.class, listener);
    }

    /**
     * The only call here that asks for caching; apart from that it matches
     * getMessageListByMsgSrcId.
     */
    public void getMessageListByMsgSrcIdCached(int offset, int limit, int msgType, String msgSrcId, ResultListener<MessageListBean> listener) {
        ApiParams apiParams = srcParams(offset, limit, msgType, msgSrcId);
        apiParams.setShouldCache(true);
        asyncRequest(apiParams, MessageListBean.class, listener);
    }

    private static ApiParams srcParams(int offset, int limit, int msgType, String msgSrcId) {
        ApiParams apiParams = params(MSG_SRC_LIST_API);
        apiParams.putPostData("offset", offset);
        apiParams.putPostData("limit", limit);
        apiParams.putPostData("msgType", msgType);
        apiParams.putPostData("msgSrcId", msgSrcId);
        return apiParams;
    }

    /**
     * Takes no parameters and parses the answer as an Integer.
     */
    public void getMessageMaxTime(ResultListener<Integer> listener) {
        asyncRequest(params(MSG_MAX_TIME_API), Integer.class, listener);
    }

    /**
     * ids is a single string sent unchanged; this method does no splitting or joining.
     */
    public void deleteMessages(String ids, ResultListener<Boolean> listener) {
        ApiParams apiParams = params(MSG_DELETE_API);
        apiParams.putPostData("ids", ids);
        // Boolean calls use asyncRequestBoolean and take no result class.
        asyncRequestBoolean(apiParams, listener);
    }

    public void submitFeedback(String content, String contact, String hdId, int hdType, ResultListener<FeedbackMsgBean> listener) {
        ApiParams apiParams = params(FEEDBACK_SUBMIT_API);
        apiParams.putPostData("content", content);
        apiParams.putPostData("contact", contact);
        apiParams.putPostData("hdId", hdId);
        apiParams.putPostData("hdType", hdType);
        asyncRequest(apiParams, FeedbackMsgBean.class, listener);
    }

    /**
     * List calls use asyncArrayList with the element class, and the listener receives an ArrayList
     * of it.
     */
    public void queryFeedbackTypes(ResultListener<ArrayList<FeedbackTypeRespBean>> listener) {
        asyncArrayList(params(FEEDBACK_TYPE_LIST_API), FeedbackTypeRespBean.class, listener);
    }

    public void queryFeedbackList(ResultListener<ArrayList<FeedbackBean>> listener) {
        asyncArrayList(params(FEEDBACK_LIST_API), FeedbackBean.class, listener);
    }

    /**
     * This overload calls FEEDBACK_MSG_LIST_API, not FEEDBACK_LIST_API, and pages by lastTime and
     * pageSize for one hdId and hdType.
     */
    public void queryFeedbackList(int lastTime, int pageSize, String hdId, int hdType, ResultListener<FeedbackMsgListBean> listener) {
        ApiParams apiParams = params(FEEDBACK_MSG_LIST_API);
        apiParams.putPostData("lastTime", lastTime);
        apiParams.putPostData("pageSize", pageSize);
        apiParams.putPostData("hdId", hdId);
        apiParams.putPostData("hdType", hdType);
        asyncRequest(apiParams, FeedbackMsgListBean.class, listener);
    }
}
