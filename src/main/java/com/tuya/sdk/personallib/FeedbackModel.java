/*
 * Fetches, caches and submits feedback for one hdId and hdType pair. The constructor reads this
 * pair's last sync time from a JSON map in preferences, keyed by hdId joined with hdType.
 * fetchFeedbackList sends that time so the server returns only newer messages.
 * FeedbackSyncRunnable then writes those rows, advances and saves the time, and reads the full
 * local list back. Submissions go to the server without touching the cache, and onDestroy cancels
 * outstanding requests.
 */
package com.tuya.sdk.personallib;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.base.utils.PreferencesUtil;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackModel extends BaseModel {

    public FeedbackBusiness business;

    /**
     * Up to 1000 messages per request.
     */
    public static final int PAGE_SIZE = 1000;
    public String hdId;
    public int hdType;

    public int lastUpdateTime;
    /**
     * Plain string concatenation; for example, hdId "abc" with hdType 1 gives "abc1".
     */
    public String cacheKey;

    public FeedbackModel(Context context, SafeHandler mainHandler, String hdId, int hdType) {
        super(context, mainHandler);
        this.hdId = hdId;
        this.hdType = hdType;
        // Must be set before loadLastUpdateTime, which looks up this key.
        this.cacheKey = this.hdId + this.hdType;
        loadLastUpdateTime();
        this.business = new FeedbackBusiness();
    }

    private void loadLastUpdateTime() {
        String json = PreferencesUtil.getString("feedback_update_time");
        if (!TextUtils.isEmpty(json)) {
            // The map holds the times for all pairs; a missing entry means the pair was never
            // synced, so fetching starts from 0.
            HashMap<String, Integer> map = (HashMap<String, Integer>) JSONObject.parseObject(json, Map.class);
            Integer time = map.get(cacheKey);
            if (time != null) {
                lastUpdateTime = time;
            } else {
                lastUpdateTime = 0;
            }
        } else {
            lastUpdateTime = 0;
        }
    }

    public static HashMap<String, Integer> readUpdateTimeMap() {
        HashMap<String, Integer> map;
        String json = PreferencesUtil.getString("feedback_update_time");
        if (!TextUtils.isEmpty(json)) {
            map = (HashMap<String, Integer>) JSONObject.parseObject(json, Map.class);
        } else {
            map = new HashMap<>();
        }
        return map;
    }

    /**
     * Read-modify-write of the shared map, so the times of other pairs are kept; package-private
     * and called by FeedbackSyncRunnable on a background thread.
     */
    void saveLastUpdateTime(int updateTime) {
        Map<String, Integer> map = readUpdateTimeMap();
        map.put(cacheKey, updateTime);
        String json = JSONObject.toJSONString(map);
        PreferencesUtil.set("feedback_update_time", json);
    }

    /**
     * Returns every stored message for this pair, oldest first.
     */
    public ArrayList<FeedbackMsgBean> getCachedFeedbacks() {
        return FeedbackDao.queryByHdId(hdId, hdType);
    }

    @Override
    public void onDestroy() {
        business.cancelAll();
    }

    public void fetchFeedbackList(final ITuyaDataCallback<List<FeedbackMsgBean>> callback) {
        // Sends lastUpdateTime, which is 0 before the first sync; the listener stores the returned
        // rows before calling back.
        business.queryFeedbackList(lastUpdateTime, PAGE_SIZE, hdId, hdType, new FeedbackListListener(this, callback));
    }


    public void submitFeedback(String text, String account, final ITuyaDataCallback<FeedbackMsgBean> action) {
        // The submitted message is passed to the callback but not written to the local cache here.
        business.submitFeedback(text, account, hdId, hdType, new Business.ResultListener<FeedbackMsgBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, FeedbackMsgBean serviceBean, String s) {
                action.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, FeedbackMsgBean serviceBean, String s) {
                action.onSuccess(serviceBean);
            }
        });
    }
}
