/*
 * Serializable attachment of a message: its URL, whether it is a video, and a thumbnail URL, with
 * plain accessors.
 */
package com.tuya.smart.sdk.bean.message;

import java.io.Serializable;

/**
 * An attachment of a message; a video has a thumbnail.
 */
public class MessageAttach implements Serializable {

    public String url;
    public boolean video;
    /**
     * No code here ties this to video, so a video may lack a thumbnail and a non-video may have
     * one.
     */
    public String thumbUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
