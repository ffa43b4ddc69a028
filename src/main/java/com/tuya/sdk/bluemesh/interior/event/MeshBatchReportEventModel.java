package com.tuya.sdk.bluemesh.interior.event;

import com.tuya.smart.interior.device.bean.BlueMeshBatchReportBean;

import java.util.List;

/**
 * A batch of dp reports of a mesh (topicId, the mesh id of its MQTT topic).
 */
public class MeshBatchReportEventModel {

    private final String topicId;
    private final List<BlueMeshBatchReportBean> blueMeshBatchReportBeen;

    public MeshBatchReportEventModel(String topicId, List<BlueMeshBatchReportBean> beans) {
        this.topicId = topicId;
        // The list is kept as given, not copied.
        this.blueMeshBatchReportBeen = beans;
    }

    public String getTopicId() {
        return topicId;
    }

    public List<BlueMeshBatchReportBean> getBlueMeshBatchReportBeen() {
        return blueMeshBatchReportBeen;
    }
}
