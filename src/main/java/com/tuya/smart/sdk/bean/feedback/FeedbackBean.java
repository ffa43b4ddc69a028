/*
 * Serializable record of one feedback conversation: its id and type, title, content and creation
 * time, with plain getters and setters.
 */
package com.tuya.smart.sdk.bean.feedback;

import java.io.Serializable;

/**
 * A feedback conversation.
 */
public class FeedbackBean implements Serializable {

    public String hdId;
    /**
     * FeedbackMsgBean has the same hdId and hdType fields, so a message can be matched to its
     * conversation by them.
     */
    public int hdType;
    public String title;
    public String content;
    /**
     * Held as an int, which tops out at 2147483647, so a time in milliseconds since the epoch
     * would not fit.
     */
    public int ctime;

    public String getHdId() {
        return hdId;
    }

    public void setHdId(String hdId) {
        this.hdId = hdId;
    }

    public int getHdType() {
        return hdType;
    }

    public void setHdType(int hdType) {
        this.hdType = hdType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCtime() {
        return ctime;
    }

    public void setCtime(int ctime) {
        this.ctime = ctime;
    }
}
