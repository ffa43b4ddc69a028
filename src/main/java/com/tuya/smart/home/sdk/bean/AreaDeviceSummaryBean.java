/*
 * Groups per-category counts under one area id. Each CategoryInfo holds a category string, a total
 * count and an offline count, with plain getters and setters.
 */
package com.tuya.smart.home.sdk.bean;

import java.util.List;

public class AreaDeviceSummaryBean {
    public long areaId;
    /**
     * Stays null until it is set or filled by parsing.
     */
    public List<CategoryInfo> categoryInfos;

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public List<CategoryInfo> getCategoryInfos() {
        return categoryInfos;
    }

    public void setCategoryInfos(List<CategoryInfo> categoryInfos) {
        this.categoryInfos = categoryInfos;
    }

    /**
     * A static nested class, so it can be built without an outer AreaDeviceSummaryBean.
     */
    public static class CategoryInfo {
        public String category;
        public int totalCount;
        /**
         * Nothing here ties this to totalCount, such as keeping it no larger.
         */
        public int offlineCount;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public int getOfflineCount() {
            return offlineCount;
        }

        public void setOfflineCount(int offlineCount) {
            this.offlineCount = offlineCount;
        }
    }
}
