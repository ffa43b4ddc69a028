/*
 * Conversion helpers for the group pack transfer steps: they turn device beans into id lists and
 * pack beans into extended beans.
 */
package com.tuya.sdk.lighting_sdk;

import com.tuya.smart.lighting.sdk.bean.ComplexDeviceBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBean;
import com.tuya.smart.lighting.sdk.bean.GroupPackBeanExt;

import java.util.ArrayList;
import java.util.List;

public final class GroupPackUtils {

    /**
     * Always returns a new list, which is empty for null or empty input. Ids keep the input order
     * and any duplicates.
     */
    public static List<String> toDevIds(List<ComplexDeviceBean> devices) {
        ArrayList<String> devIds = new ArrayList<>();
        if (devices == null || devices.isEmpty()) {
            return devIds;
        }

        for (ComplexDeviceBean bean : devices) {
            devIds.add(bean.getDevId());
        }

        return devIds;
    }

    /**
     * Copies six fields into a fresh GroupPackBeanExt; its device and filter-group lists are not
     * set here. The argument must be non-null.
     */
    public static GroupPackBeanExt toGroupPackBeanExt(GroupPackBean groupPackBean) {
        GroupPackBeanExt groupPackBeanExt = new GroupPackBeanExt();
        groupPackBeanExt.setAreaId(groupPackBean.getAreaId());
        groupPackBeanExt.setTopCategory(groupPackBean.getTopCategory());
        groupPackBeanExt.setName(groupPackBean.getName());
        groupPackBeanExt.setGroupPackageId(groupPackBean.getGroupPackageId());
        groupPackBeanExt.setJoinedGroups(groupPackBean.getJoinedGroups());
        groupPackBeanExt.setType(groupPackBean.getType());

        return groupPackBeanExt;
    }
}
