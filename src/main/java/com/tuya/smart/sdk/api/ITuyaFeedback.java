/*
 * Gives the feedback manager, or the message thread for one hdId and hdType.
 */
package com.tuya.smart.sdk.api;

public interface ITuyaFeedback {

    ITuyaFeedbackManager getFeedbackManager();

    ITuyaFeedbackMag getFeedbackMsg(String hdId, int hdType);
}
