/*
 * Runs on a background thread after a successful list request. It stores the returned messages
 * under the model's hdId and hdType, then records the server's last time as the next fetch point.
 * Finally it reads back the whole cached list and posts it to the main thread.
 */
package com.tuya.sdk.personallib;

import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean;
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgListBean;

import java.util.ArrayList;

public class FeedbackSyncRunnable implements Runnable {

    public final FeedbackListListener listener;
    public final FeedbackMsgListBean bean;

    public FeedbackSyncRunnable(FeedbackListListener listener, FeedbackMsgListBean bean) {
        this.listener = listener;
        this.bean = bean;
    }

    @Override
    public void run() {
        ArrayList<FeedbackMsgBean> list = bean.getList();
        // A missing or empty list skips the write, but the time still advances and the cache is
        // still reported.
        if (list != null && list.size() > 0) {
            FeedbackDao.replaceAll(this.listener.model.hdId, this.listener.model.hdType, list);
        }
        // Saved even when no messages came back, so the next request starts from the server's
        // time.
        listener.model.lastUpdateTime = bean.getLastTime();
        listener.model.saveLastUpdateTime(listener.model.lastUpdateTime);
        ArrayList<FeedbackMsgBean> localCacheList = listener.model.getCachedFeedbacks();
        // A Handler on the main looper makes the callback run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new NotifySuccessRunnable(this, localCacheList));
    }
}
