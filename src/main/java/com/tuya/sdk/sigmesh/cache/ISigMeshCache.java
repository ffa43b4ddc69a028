/*
 * Contract for an in-memory registry of SigMeshBean entries keyed by mesh id, plus per-mesh
 * sequence and provisioner-address values.
 */
package com.tuya.sdk.sigmesh.cache;

import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.List;

public interface ISigMeshCache {

    List<SigMeshBean> getSigMeshList();

    SigMeshBean getSigMeshBean(String meshId);

    void removeSigMesh(String meshId);

    void addSigMesh(SigMeshBean sigMesh);

    void updateSigMesh(List<SigMeshBean> sigMeshBeans);

    void setSigMeshSeqCache(int seq, String meshId);

    int getSigMeshSeqCache(String meshId);

    void setSigMeshProvisionerAddress(int seq, String meshId);

    int getSigMeshProvisionerAddress(String meshId);

    void onDestroy();
}
