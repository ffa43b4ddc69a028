/*
 * Serializable page of messages: the page's entries and a totalCount, with plain accessors.
 */
package com.tuya.smart.sdk.bean.message;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of messages.
 */
public class MessageListBean implements Serializable {

    public ArrayList<MessageBean> datas;
    /**
     * Set on its own, apart from datas: nothing here keeps it equal to datas.size() or to any
     * other count.
     */
    public int totalCount;

    public ArrayList<MessageBean> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<MessageBean> datas) {
        this.datas = datas;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
