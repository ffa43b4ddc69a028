package com.tuya.sdk.sigmesh.bean;

import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.smart.sdk.bean.SigMeshBean;

/**
 * A SIG mesh that this phone is connected to: the mesh's keys and the node it goes through (the
 * proxy), with that node's MAC and status.
 */
public class TuyaSigMeshBean extends SigMeshBean {

    private final ProvisionedMeshNode provisionedMeshNode;
    private String macAdress;
    private int status;

    /**
     * The node may be null, and getProvisionedMeshNode then returns null.
     */
    public TuyaSigMeshBean(SigMeshBean sigMeshBean, ProvisionedMeshNode node) {
        this.meshId = sigMeshBean.getMeshId();
        this.name = sigMeshBean.getName();
        setAppkey(sigMeshBean.getAppkey());
        setNetWorkkey(sigMeshBean.getNetWorkkey());
        this.provisionedMeshNode = node;
        // A node without a network key is given the mesh's key. A node that already has one keeps
        // it, even if it differs from the mesh's.
        if (node != null && node.getNetworkKey() == null) {
            node.setNetworkKey(SigMeshUtil.toByteArray(sigMeshBean.getNetWorkkey()));
        }
    }

    public ProvisionedMeshNode getProvisionedMeshNode() {
        return provisionedMeshNode;
    }

    public String getMacAdress() {
        return macAdress;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
