/*
 * Gathers the groups of an area tree into a new list, taking on each branch only the groups of the
 * first level that has any.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取 AreaBean 下所有的组
 */
@Deprecated
public class AreaGroupCollector {

    /**
     * 获取 AreaBean 下所有的组
     */
    public static List<GroupBean> collectAreaGroups(AreaBean areaBean) {
        List<GroupBean> collectedAreaGroups = new ArrayList<>();
       if(areaBean == null){
           return collectedAreaGroups;
       }
       // An area's own groups win, and its child areas are searched only when it has none. An area
       // holding [g1] with a child holding [g2] yields just [g1], while an empty area with
       // children holding [g2] and [g3] yields [g2, g3].
       if(areaBean.getAreaGoups() == null ||  areaBean.getAreaGoups().size() == 0){
           if(areaBean.getAreas()!=null){
               for (AreaBean childAreaBean:areaBean.getAreas()){
                   collectedAreaGroups.addAll(collectAreaGroups(childAreaBean));
               }
           }
       } else {
           collectedAreaGroups.addAll(areaBean.getAreaGoups());
       }
        return collectedAreaGroups;
    }
}
