/*
 * Holds the list of SimpleAreaBean objects that a project's area-level query returns; the field is
 * public and also reachable through the getter and setter.
 */
package com.tuya.smart.lighting.sdk.area.bean;

import com.tuya.smart.home.sdk.bean.SimpleAreaBean;
import java.util.List;

public class AreaListInProjectResponse {
    public List<SimpleAreaBean> list;

    public List<SimpleAreaBean> getList() {
        return list;
    }

    public void setList(List<SimpleAreaBean> list) {
        this.list = list;
    }
}
