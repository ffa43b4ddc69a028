/*
 * Plain holder for an icon-font TTF description: its MD5, file size, icon name and ttf value, with
 * only getters and setters.
 */
package com.tuya.smart.android.panel.bean;

public class CssTtfBean {

    /**
     * ttfFileMd5 : 5c396c013609675aee7b3c9fcb04cd63
     * ttfFileSize : 1926552
     * iconname : iconfont
     */

    private String ttfFileMd5;
    /**
     * The size is an int, so it cannot hold values above Integer.MAX_VALUE.
     */
    private int ttfFileSize;
    private String iconname;
    private String ttf;

    public String getTtfFileMd5() {
        return ttfFileMd5;
    }

    public void setTtfFileMd5(String ttfFileMd5) {
        this.ttfFileMd5 = ttfFileMd5;
    }

    public int getTtfFileSize() {
        return ttfFileSize;
    }

    public void setTtfFileSize(int ttfFileSize) {
        this.ttfFileSize = ttfFileSize;
    }

    public String getIconname() {
        return iconname;
    }

    public void setIconname(String iconname) {
        this.iconname = iconname;
    }

    public String getTtf() {
        return ttf;
    }

    public void setTtf(String ttf) {
        this.ttf = ttf;
    }
}
