/*
 * Serializable record of one message. It holds a numeric id, content, an int creation time and an
 * int type, plus the hdId and hdType of the conversation it belongs to, with plain getters and
 * setters.
 */
package com.tuya.smart.sdk.bean.feedback;

import java.io.Serializable;

/**
 * A message in a feedback conversation, also a row of the local feedback table.
 */
public class FeedbackMsgBean implements Serializable {

    public int id;
    public String content;
    public int ctime;
    /**
     * This message's own type code, kept apart from hdType, the conversation's type.
     */
    public int type;
    /**
     * Same fields as FeedbackBean's hdId and hdType, which tie this message to its conversation.
     */
    public String hdId;
    public int hdType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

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
}
