package com.tuya.smart.android.panel.bean;

/**
 * Answer of the panel package check: where to download the package (content), its size in bytes
 * and its MD5 in Base64.
 */
public class UiBean {
    private String content;
    /**
     * Size and MD5 come as text. Parse fileSize before comparing it with a download's byte count.
     */
    private String fileSize;
    private String fileMd5;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }
}
