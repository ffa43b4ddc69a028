/*
 * Declares the mesh operations a model offers: creating, renaming and dismissing meshes, adding,
 * renaming and removing sub-devices, sending dps and raw data, and managing rooms and groups.
 * Every method returns void and reports its outcome through the callback passed last. Callers must
 * act in that callback, not on return. It extends IModel.
 */
package com.tuya.sdk.bluemesh.interior;

import com.tuya.smart.android.mvp.model.IModel;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.IAddGroupCallback;
import com.tuya.smart.sdk.api.bluemesh.IAddRoomCallback;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshCreateCallback;
import com.tuya.smart.sdk.api.bluemesh.IGetMeshRoomAndGroupListCallback;
import com.tuya.smart.sdk.api.bluemesh.ISigMeshCreateCallback;

import java.io.File;
import java.util.List;

public interface IBlueMeshModel extends  IModel {
    /**
     * 创建蓝牙网关
     */
    void createMesh(long homeId, String meshName, IBlueMeshCreateCallback callback);

    /**
     * Unlike createMesh, it takes no home id or name, only the value t and a sig-mesh callback.
     */
    void createSigMesh(long t, ISigMeshCreateCallback callback);

    void dismissMesh(String blueMeshId, IResultCallback callback);

    void renameMesh(String blueMeshId, String blueMeshName, IResultCallback callback);

    void renameSubevName(String meshId, String devId, String name, IResultCallback callback);

    void getDataByDpIds(String meshId, String nodeId, List<Integer> dpIds, IResultCallback callback);

    void addSubDev(String moduleMac, String meshId, String category, String uuid, String devShortCode, IAddSubDevCallback callback);

    void publishDps(String devId, String nodeId, String pcc, String dps, int mode, IResultCallback callback);

    void dismissMeshSubDev(String devId, String uuid, IResultCallback callback);

    void publishRawData(String devId, byte[] va, IResultCallback callthat);

    void getRoomAndGroupList(String localKey, int timeout, IGetMeshRoomAndGroupListCallback callback);

    void addRoom(String devId, String name, int timeout, IAddRoomCallback callback);

    /**
     * This overload has no group type and one int, time. The overload below takes groupType and a
     * separate timeout.
     */
    void addGroup(String localKey, String pid, String name, int time, String roomId, IAddGroupCallback callback);

    void addGroup(String localKey, String pid, String name, int groupType, String roomId, int timeout, IAddGroupCallback callback);


    void multicastDps(String devId, String groupId, String pcc, String dps, int mode, IResultCallback callback);

    /**
     * This overload of addSubDev takes a localKey and pid in place of the meshId used by the other
     * one.
     */
    void addSubDev(String moduleMac, String localKey, String category, String pid, String uuid, String devShortCode, IAddSubDevCallback callback);

    void addSigSubDev(String subTypeName, String devId, String localKey, String category, String pid, String uuid, String startAddr, String devShortCode, IAddSubDevCallback callback);

    void updateMeshRoomImage(String id, String id1,File image, IResultCallback callback);

}
