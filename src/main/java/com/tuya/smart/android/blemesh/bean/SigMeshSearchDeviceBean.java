/*
 * Extends the mesh scan result with what SIG-mesh provisioning builds up for a node. It holds the
 * node object before and after provisioning, the reported provisioning capabilities, the company,
 * product and version identifiers as ints, and a parsed ScanRecord. All of this sits beside the
 * inherited fields. As in the parent, setters store values unchanged and nothing checks them.
 */
package com.tuya.smart.android.blemesh.bean;

import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.ProvisioningCapabilities;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.sdk.sigmesh.bean.UnprovisionedMeshNode;

/**
 * A SIG-mesh node found by a scan, with what its provisioning builds up: the node before and after
 * provisioning, its capabilities and its composition identifiers.
 */
public class SigMeshSearchDeviceBean extends SearchDeviceBean {

    /**
     * The unprovisioned and provisioned node fields are set independently; nothing here clears one
     * when the other is set, so both may be present at once.
     */
    private UnprovisionedMeshNode unprovisionedMeshNode;
    private ProvisionedMeshNode provisionedMeshNode;
    private ProvisioningCapabilities capabilities;
    private int companyIdentifier;
    private int productIdentifier;
    private int versionIdentifier;
    /**
     * scanRecordBean holds a ScanRecord object separate from the inherited raw scanRecord bytes;
     * setting either one does not update the other.
     */
    private ScanRecord scanRecordBean;

    public UnprovisionedMeshNode getUnprovisionedMeshNode() {
        return unprovisionedMeshNode;
    }

    public void setUnprovisionedMeshNode(UnprovisionedMeshNode unprovisionedMeshNode) {
        this.unprovisionedMeshNode = unprovisionedMeshNode;
    }

    public ProvisionedMeshNode getProvisionedMeshNode() {
        return provisionedMeshNode;
    }

    public void setProvisionedMeshNode(ProvisionedMeshNode provisionedMeshNode) {
        this.provisionedMeshNode = provisionedMeshNode;
    }

    public ProvisioningCapabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(ProvisioningCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public int getCompanyIdentifier() {
        return companyIdentifier;
    }

    public void setCompanyIdentifier(int companyIdentifier) {
        this.companyIdentifier = companyIdentifier;
    }

    public int getProductIdentifier() {
        return productIdentifier;
    }

    public void setProductIdentifier(int productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public int getVersionIdentifier() {
        return versionIdentifier;
    }

    public void setVersionIdentifier(int versionIdentifier) {
        this.versionIdentifier = versionIdentifier;
    }

    public ScanRecord getScanRecordBean() {
        return scanRecordBean;
    }

    public void setScanRecordBean(ScanRecord scanRecordBean) {
        this.scanRecordBean = scanRecordBean;
    }
}
