/*
 * Serializable page of conversation messages plus an int lastTime, with plain accessors.
 */
package com.tuya.smart.sdk.bean.feedback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of conversation messages and the time of the latest.
 */
public class FeedbackMsgListBean implements Serializable {

    public ArrayList<FeedbackMsgBean> list;
    public int lastTime;

    public ArrayList<FeedbackMsgBean> getList() {
        return list;
    }

    /**
     * Keeps the caller's ArrayList itself, so changes made to it later show in getList.
     */
    public void setList(ArrayList<FeedbackMsgBean> list) {
        this.list = list;
    }

    public int getLastTime() {
        return lastTime;
    }

    public void setLastTime(int lastTime) {
        this.lastTime = lastTime;
    }
}
