/*
 * Immutable carrier pairing a tag string with a list of mesh batch report beans; both are public
 * final fields and also have getters.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.interior.device.bean.BlueMeshBatchReportBean;

import java.util.List;

public class BatchReportEvent {
    public final List<BlueMeshBatchReportBean> reports;
    public final String tag;

    public BatchReportEvent(String tag, List<BlueMeshBatchReportBean> reports) {
        this.tag = tag;
        // The list is stored as passed, so later changes made through the caller's reference show
        // up here.
        this.reports = reports;
    }

    public List<BlueMeshBatchReportBean> getReports() {
        return reports;
    }

    public String getTag() {
        return tag;
    }
}
