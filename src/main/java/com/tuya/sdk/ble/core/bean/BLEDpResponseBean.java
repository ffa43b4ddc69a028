/*
 * Collects decoded data-point records into a list together with a response type; the constructor
 * starts with an empty list so callers can add records directly through getDpList. toString
 * appends each record's own text in list order, then the type.
 */
package com.tuya.sdk.ble.core.bean;

import java.util.ArrayList;
import java.util.List;

public class BLEDpResponseBean {
    public List<BLEDpBean> dpList;
    public int type;

    public BLEDpResponseBean() {
        dpList = new ArrayList<BLEDpBean>();
    }

    public List<BLEDpBean> getDpList() {
        return dpList;
    }

    public void setDpList(List<BLEDpBean> dpList) {
        this.dpList = dpList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DpResponseBean{");
        if (!dpList.isEmpty()) {
            for (BLEDpBean data : dpList) {
                stringBuilder.append(data.toString());
            }
        }
        stringBuilder.append("type=");
        stringBuilder.append(type);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
