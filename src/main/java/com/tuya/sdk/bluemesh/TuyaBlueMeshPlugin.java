/*
 * Bluetooth mesh plugin registered, through its annotation, as the ITuyaBlueMeshPlugin component:
 * it creates per-node device objects, per-group objects and OTA managers, and hands out the shared
 * mesh managers, clients and status listener. Each kind exists for two mesh families, classic Blue
 * Mesh and SIG mesh. For devices and groups the caller picks the family by choosing the method,
 * while for local groups and OTA managers the plugin chooses from mesh or device data. A local
 * group counts as SIG mesh when SigMeshManager2 holds a bean for the mesh id, and an OTA target
 * counts as SIG mesh when the device plugin's DeviceBean reports isSigMesh. The MQTT, home and
 * device plugins are declared as dependencies.
 */
package com.tuya.sdk.bluemesh;

import android.app.Application;

import com.tuya.sdk.bluemesh.interior.TuyaBlueMeshStatusManager;
import com.tuya.sdk.bluetooth.BlueMeshManager2;
import com.tuya.sdk.bluetooth.BlueMeshDevice;
import com.tuya.sdk.bluetooth.BlueMeshClient;
import com.tuya.sdk.bluetooth.BlueMeshConfig;
import com.tuya.sdk.bluetooth.BlueMeshGroup;
import com.tuya.sdk.bluetooth.BlueMeshLocalGroup;
import com.tuya.sdk.bluetooth.BlueMeshOtaManager;
import com.tuya.sdk.bluetooth.SigMeshClient;
import com.tuya.sdk.bluetooth.SigMeshDevice;
import com.tuya.sdk.bluetooth.SigMeshOtaManager;
import com.tuya.sdk.bluetooth.SigMeshGroup;
import com.tuya.sdk.bluetooth.SigMeshManager2;
import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.sigmesh.group.TuyaSigMeshLocalGroup;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshClient;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshConfig;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshDevice;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshGroup;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.api.ITuyaSigMeshClient;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshOtaBuilder;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.api.ITuyaBlueMeshPlugin;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.api.ITuyaMqttPlugin;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshManager;
import com.tuya.smart.sdk.api.bluemesh.IMeshStatusListener;
import com.tuya.smart.sdk.api.bluemesh.ISigMeshManager;
import com.tuya.smart.sdk.bean.DeviceBean;

@TuyaComponentsService(ITuyaBlueMeshPlugin.class)
public class TuyaBlueMeshPlugin extends AbstractComponentService implements ITuyaBlueMeshPlugin {

    @Override
    public void init(Application context) {

    }

    @Override
    public ITuyaBlueMeshDevice newBlueMeshDeviceInstance(String nodeId) {
        // Each call builds a new object for the given node id; device and group objects are not
        // cached here.
        return new BlueMeshDevice(nodeId);
    }

    @Override
    public ITuyaBlueMeshDevice newSigMeshDeviceInstance(String nodeId) {
        return new SigMeshDevice(nodeId);
    }

    @Override
    public ITuyaBlueMeshGroup newBlueMeshGroupInstance(long groupId) {
        return new BlueMeshGroup(groupId);
    }

    @Override
    public ITuyaBlueMeshGroup newSigMeshGroupInstance(long groupId) {
        return new SigMeshGroup(groupId);
    }

    @Override
    public ITuyaBlueMeshGroup newBlueMeshLocalGroupInstance(String meshId, String sigMeshName, String sigmeshPwd) {
        // A SIG mesh is looked up by its mesh id; its local group takes (local id, mesh id, category).
        if(SigMeshManager2.getInstance().getSigMeshBean(meshId) != null){
            return new TuyaSigMeshLocalGroup(sigMeshName, meshId, sigmeshPwd);
        }
        // Any mesh id without a SIG mesh bean falls back to a classic local group, whose
        // constructor takes the mesh id first and the name second, the reverse of the SIG call
        // above.
        return new BlueMeshLocalGroup(meshId, sigMeshName,sigmeshPwd);
    }

    @Override
    public IBlueMeshManager getMeshInstance() {
        return BlueMeshManager2.getInstance();
    }

    @Override
    public ISigMeshManager getSigMeshInstance() {
        return SigMeshManager2.getInstance();
    }


    @Override
    public void onDestroy() {
        // Only the classic mesh manager is told to shut down; SigMeshManager2 is not touched here.
        BlueMeshManager2.getInstance().onDestroy();
    }

    @Override
    public IMeshStatusListener getMeshStatusInstance() {
        return TuyaBlueMeshStatusManager.getInstance();
    }

    @Override
    public ITuyaBlueMeshClient getTuyaBlueMeshClient() {
        return BlueMeshClient.getInstance();
    }

    @Override
    public ITuyaSigMeshClient getTuyaSigMeshClient() {
        return SigMeshClient.getInstance();
    }

    @Override
    public ITuyaBlueMeshConfig getTuyaBlueMeshConfig() {
        // Unlike the other getters, which return getInstance singletons, this builds a new
        // BlueMeshConfig on every call.
        return new BlueMeshConfig();
    }

    @Override
    public ITuyaBlueMeshOta newOtaManagerInstance(TuyaBlueMeshOtaBuilder builder) {
        String devId = builder.getDevId();
        // The SIG OTA manager is used only when the device plugin is present, knows the builder's
        // devId and reports that device as SIG mesh; in every other case, including a null bean,
        // the classic OTA manager is built.
        if(PluginManager.service(ITuyaDevicePlugin.class) != null){
            DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(devId);
            if(deviceBean != null && deviceBean.isSigMesh()){
                return new SigMeshOtaManager(builder);
            }else{
                return new BlueMeshOtaManager(builder);
            }
        }else{
            return new BlueMeshOtaManager(builder);
        }

    }

    @Override
    public void dependencies() {
        dependsOn(ITuyaMqttPlugin.class);
        dependsOn(ITuyaHomePlugin.class);
        dependsOn(ITuyaDevicePlugin.class);
    }
}
