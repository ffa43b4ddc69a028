/*
 * Maps category type codes to the Category enum and checks whether a device's parent category is
 * the lighting code. findByType scans Category in declaration order and falls back to OTHER when
 * nothing matches.
 */
package com.tuya.smart.lighting.sdk.util;

import android.text.TextUtils;

import com.tuya.smart.sdk.bean.DeviceBean;

public final class StandardCategoryHelper {

    /**
     * 按类型查找品类，找不到时返回 OTHER
     */
    public static Category findByType(String type) {
        Category cate = null;
        for (Category category : Category.values()) {
            // The match is exact and case-sensitive, and a null type matches nothing, so it ends
            // as OTHER. For example, "wg" gives GATEWAY, "all" gives ALL, and "WG" gives OTHER.
            if (category.getType().equals(type)) {
                cate = category;
                break;
            }
        }
        if (null == cate) {
            cate = Category.OTHER;
        }

        return cate;
    }

    public static boolean isLightingDevice(DeviceBean deviceBean) {
        // A null or empty parent category counts as not lighting, and the check also keeps the
        // comparison below from running on it.
        if (TextUtils.isEmpty(deviceBean.getParentCategory())) {
            return false;
        }
        return Category.LIGHTING.getType().equals(deviceBean.getParentCategory());
    }

    /**
     * Every code here is distinct, so the first-match break in findByType never hides a second
     * match.
     */
    public enum Category {
        LIGHTING("zm"),
        GATEWAY("wg"),
        SECURITY_TRANSDUCE("jjaf"),
        ELECTRICIAN("dgzm"),
        OTHER("others"),
        ALL("all");

        public final String type;

        Category(String type) {
            this.type = type;
        }


        public String getType() {
            return type;
        }
    }

    public enum SecondCategory {
        //Elec switch集合，标记那些是Elec switch
        SWITCH("kg");

        public final String type;

        SecondCategory(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

}
