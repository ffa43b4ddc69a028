/*
 * Holds per-product parsing settings: identifiers, a time data-point id, an OTA description, a
 * list of data-point descriptors with filter values, and batched dp records. The two update
 * methods merge a newly received descriptor list with the stored one in opposite directions,
 * matching entries by dpId. toString prints the batch list only as its size.
 */
package com.tuya.sdk.ble.core.bean;

import com.tuya.sdk.bluetooth.ByteHexFormatter;

import java.util.List;

public class DataParseBean {

    public String pid;
    public int timeDpId;
    public String uuid;
    public String otaDes;
    public List<DpDesBean> dpDesList;
    public List<BatchDps> batchDps;

    // 按 dpId 更新已有描述的过滤值
    public void updateDpDesBeanFilter(List<DpDesBean> newList) {
        if (newList == null || newList.size() == 0) {
            return;
        }

        if (dpDesList == null || dpDesList.size() == 0) {
            dpDesList = newList;
        } else {
            for (DpDesBean oldBean : dpDesList) {
                for (DpDesBean newBean : newList) {
                    if (oldBean.dpId == newBean.dpId) {
                        oldBean.filterValue = newBean.filterValue;
                        break;
                    }
                }
            }
        }
    }

    /**
     * The new list replaces the stored one, and each new entry inherits the filter of the first
     * stored entry with the same dpId; stored dpIds missing from newList are dropped.
     */
    public void updateDpDesBean(List<DpDesBean> newList) {
        if (newList == null || newList.size() == 0) {
            return;
        }

        if (dpDesList == null || dpDesList.size() == 0) {
            dpDesList = newList;
        } else {
            List<DpDesBean> originList = dpDesList;
            dpDesList = newList;
            for (DpDesBean newBean : dpDesList) {
                for (DpDesBean oldBean : originList) {
                    if (oldBean.dpId == newBean.dpId) {
                        newBean.filterValue = oldBean.filterValue; // 保留旧的过滤值
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "DataParseBean{" +
                "pid='" + pid + '\'' +
                ", timeDpId=" + timeDpId +
                ", uuid='" + uuid + '\'' +
                ", otaDes='" + otaDes + '\'' +
                ", dpDesList=" + dpDesList +
                ", batchDps data size = " + (batchDps == null ? "null" : batchDps.size()) +
                '}';
    }

    public static class BatchDps {

        public String dpsTime;
        public String dps;

        public String getDpsTime() {
            return dpsTime;
        }

        public void setDpsTime(String dpsTime) {
            this.dpsTime = dpsTime;
        }

        public String getDps() {
            return dps;
        }

        public void setDps(String dps) {
            this.dps = dps;
        }

        @Override
        public String toString() {
            return "BatchDps{" +
                    "dpsTime='" + dpsTime + '\'' +
                    ", dps='" + dps + '\'' +
                    '}';
        }
    }

    /**
     * filterValue is the only part that either merge carries from one list to the other.
     */
    public static class DpDesBean {
        public int dpId;
        public int type;
        public int length;
        public byte[] filterValue;

        @Override
        public String toString() {
            return "DesBean{" +
                    "dpId=" + dpId +
                    ", type=" + type +
                    ", length=" + length +
                    ", filter=" + ByteHexFormatter.toHexString(filterValue) +
                    '}' + "\n";
        }
    }
}
