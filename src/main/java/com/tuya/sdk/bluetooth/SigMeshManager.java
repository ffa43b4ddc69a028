/*
 * Contract for a registry of SigMeshBean entries keyed by mesh id, with per-mesh integer pairs
 * written and read by mesh id, and an onDestroy hook for releasing the held meshes.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.List;

public interface SigMeshManager {

    public List<SigMeshBean> getSigMeshList();

    public SigMeshBean getSigMeshBean(String mesId);

    public void removeSigMesh(String meshId);

    public void addSigMesh(SigMeshBean sigMeshBean);

    public void updateSigMesh(List<SigMeshBean> meshBeans);

    public void setMeshFlag(int seq,String meshId);

    public int getMeshFlag(String meshId);

    public void setMeshValue(int address,String meshId);

    public int getMeshValue(String meshId);

    public void onDestroy();
}
