/*
 * Pairs an int total with a list of group packages; nothing here ties total to list.size(), so the
 * two can differ.
 */
package com.tuya.smart.lighting.sdk.bean;

import java.util.List;

public class GroupPackListBean {
    public int total;
    public List<GroupPackBean> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<GroupPackBean> getList() {
        return list;
    }

    public void setList(List<GroupPackBean> list) {
        this.list = list;
    }
}
