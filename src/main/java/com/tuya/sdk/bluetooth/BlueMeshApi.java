/*
 * Declares the asynchronous mesh operations that an implementing model must provide. Every method
 * returns void and reports its outcome only through the callback passed as its last parameter.
 * Most calls identify the mesh by a String id, but the two create calls take it as a long.
 */
package com.tuya.sdk.bluetooth;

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

public interface BlueMeshApi extends IModel {
    /**
     * Unlike most methods here, the mesh id is passed as a long, alongside a name and a
     * create-specific callback.
     */
    void createBlueMesh(long meshId, String meshName, IBlueMeshCreateCallback callback);

    /**
     * Takes only the numeric mesh id, with no name, and reports through a separate callback type
     * from createBlueMesh.
     */
    void createSigMesh(long meshId,ISigMeshCreateCallback callback);

    void removeMesh(String meshId, IResultCallback callback);

    void updateMeshName(String meshId, String newName, IResultCallback callback);

    void addMeshRoom(String meshId,String parentId,String roomName, IResultCallback callback);

    void addDevicesToGroup(String meshId,String devId, List<Integer>deviceIdList, IResultCallback callback);

    void resetMeshDevice(String meshId, String uuid, String productId,String meshNodeId,int timeout, IResultCallback callback);

    void removeMeshDevice(String meshId, String devId, IResultCallback callback);

    void sendMeshData(String meshId, byte[] data, IResultCallback callback);

    void getMeshRoomAndGroupList(String meshId, int version,IGetMeshRoomAndGroupListCallback callback);

    void addRoom(String meshId, String roomName, int bizType,IAddRoomCallback callback);

    /**
     * Takes a version number, where addGroupWithType takes a bizType and an extra type value
     * instead.
     */
    void addGroup(String meshId, String roomId, String groupName, int ver, String icon,IAddGroupCallback callback);

    void addGroupWithType(String meshId, String roomId, String groupName, int bizType, String icon,int type,IAddGroupCallback callback);

    void updateMeshDevice(String meshId, String devId, String roomId, String devName, int bizType, IResultCallback callback);

    void addSubDevice(String meshId, String productId, String uuid, String mac, String devId, String tmpToken, IAddSubDevCallback callback);

    /**
     * Same parameters as addSubDevice plus a name and a home id, reported through the same
     * callback type.
     */
    void addSubDeviceWithInfo(String meshId, String productId, String uuid, String mac, String devId, String tmpToken, String name, String homeId, IAddSubDevCallback callback);

    /**
     * The file is sent as given, along with a headline string tied to the mesh id.
     */
    void uploadMeshFile(String meshId, String headline, File encryptedFile, IResultCallback callback);
}
