/*
 * Entry point for feedback: a lazily created singleton that returns the shared feedback manager
 * and builds a message manager for each hdId and hdType requested. It keeps no state beyond the
 * singleton reference.
 */
package com.tuya.sdk.personallib;

import com.tuya.smart.sdk.api.ITuyaFeedback;
import com.tuya.smart.sdk.api.ITuyaFeedbackMag;
import com.tuya.smart.sdk.api.ITuyaFeedbackManager;

public class FeedbackService implements ITuyaFeedback {

    public static volatile FeedbackService instance;

    public static synchronized ITuyaFeedback getInstance() {
        if (instance == null) {
            synchronized (FeedbackService.class) {
                if (instance == null) {
                    instance = new FeedbackService();
                }
            }
        }
        return instance;
    }

    public FeedbackService() {
    }

    @Override
    public ITuyaFeedbackManager getFeedbackManager() {
        return FeedbackManagerImpl.getInstance();
    }

    @Override
    public ITuyaFeedbackMag getFeedbackMsg(String hdId, int hdType) {
        // A new object on every call, so callers get separate managers even for the same pair.
        return new FeedbackMessageManager(hdId,hdType);
    }

}
