/*
 * Turns SDK event-bus traffic into callbacks for one Bluetooth mesh, with one instance per mesh id
 * cached in a static map. Each handler keeps an event only if it belongs to this mesh. It checks
 * that either directly against the mesh id or through a device looked up in the device plugin
 * whose parent id is the mesh. Matching events are passed to every registered IMeshDevListener
 * through the notify helpers. Node status changes are also written to MeshCloudStatusManager, and
 * topology changes rewrite parent and communication fields on the plugin's cached DeviceRespBean
 * objects before listeners are told.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.base.event.NetWorkStatusEvent;
import com.tuya.smart.android.base.event.NetWorkStatusEventModel;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.BlueMeshBatchReportBean;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.interior.event.DevUpdateEvent;
import com.tuya.smart.interior.event.DevUpdateEventModel;
import com.tuya.smart.interior.event.DeviceUpdateEvent;
import com.tuya.smart.interior.event.DeviceUpdateEventModel;
import com.tuya.smart.interior.event.DpUpdateEvent;
import com.tuya.smart.interior.event.DpUpdateEventModel;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEvent;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.bluemesh.IMeshDevListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MeshDevice implements DeviceListListener,
        MeshEventCallback,
        NetWorkStatusEvent,
        DevUpdateEvent,
        DeviceUpdateEvent,
        TitledListsMainThreadListener,
        DeviceDetailMainThreadListener,
        DataEventListener,
        BatchReportMainThreadListener,
        DpUpdateEvent,
        ZigbeeSubDevDpUpdateEvent,
        DeviceInfoMainThreadListener {
    /**
     * Key in the instances map and the value every handler compares incoming event ids, tags and
     * parent ids against.
     */
    public String meshId;
    /**
     * The notify helpers iterate this list while holding its monitor and skip null entries.
     */
    public List<IMeshDevListener> listeners = new ArrayList<>();

    /**
     * Cache filled by getInstance; unregister2 leaves the entry in place, so a later getInstance
     * returns the same, now unregistered, object.
     */
    public static Map<String, MeshDevice> instances = new HashMap<>();

    /**
     * Registers with the event bus at once, so calling this directly instead of getInstance adds a
     * second subscriber for the same mesh and doubles every callback.
     */
    public MeshDevice(String meshId) {
        this.meshId = meshId;
        TuyaSdk.getEventBus().register(this);
    }

    /**
     * Creates and caches on first use. HashMap accepts a null key, so a null mesh id gets its own
     * cached instance.
     */
    public static MeshDevice getInstance(String meshId) {
        if (instances.containsKey(meshId)) {
            return instances.get(meshId);
        } else {
            MeshDevice meshDevice = new MeshDevice(meshId);
            instances.put(meshId, meshDevice);
            return meshDevice;
        }
    }

    /**
     * Null is ignored, but duplicates are not checked, so a listener added twice receives each
     * callback twice.
     */
    public void addListener(IMeshDevListener listener) {
        if(listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * List.remove drops only the first occurrence of a listener that was added more than once.
     */
    public void removeListener(IMeshDevListener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Stops event delivery but keeps the listener list and the cache entry intact.
     */
    public void unregister2() {
        TuyaSdk.getEventBus().unregister(this);
    }

    /**
     * Offline is reported only when no BlueMeshBean is known for this mesh and the network or the
     * server is down. With a bean present the result is always true; with no bean, network up and
     * server down, the result is false.
     */
    private void refreshNetworkStatus(boolean networkAvailable, boolean serverNormal) {
        if (BlueMeshManager2.getInstance().getBlueMeshBean(meshId) == null && !(networkAvailable && serverNormal)) {
            notifyNetworkStatus(false);
        } else {
            notifyNetworkStatus(true);
        }
    }

    /**
     * Returns false when the device plugin service is not registered.
     */
    private boolean isServerConnected() {
        boolean serviceMain = false;
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (devicePlugin != null) {
            serviceMain = devicePlugin.getServerInstance().isServerConnect();
        }
        return serviceMain;
    }

    private void notifyNetworkStatus(boolean connected) {
        synchronized (listeners) {
            for (IMeshDevListener item : listeners) {
                if (item != null) {
                    item.onNetworkStatusChanged(meshId, connected);
                }
            }
        }
    }

    /**
     * The meshId parameter shadows the field; callers pass a node id or cid here, which reaches
     * listeners as the first argument of onDpUpdate.
     */
    private void notifyDpUpdate(String meshId, String dpStr, boolean isLocalOnline) {
        synchronized (listeners) {
            for (IMeshDevListener item : listeners) {
                if (item != null) {
                    item.onDpUpdate(meshId, dpStr, isLocalOnline);
                }
            }
        }
    }

    /**
     * When devId is non-empty, each node's cloud state is stored in MeshCloudStatusManager before
     * listeners run, so a listener querying the manager sees the new state. Callers that pass an
     * empty devId skip that recording. Null lists are skipped in both places.
     */
    private void notifyStatusChanged2(List<String> onlineIds, List<String> offlineIds, String devId) {
        if (!TextUtils.isEmpty(devId)) {
            if (onlineIds != null) {
                for (String nodeId : onlineIds) {
                    MeshCloudStatusManager.getInstance().updateDevCloudStatus(meshId, devId, nodeId, true);
                }
            }
            if (offlineIds != null) {
                for (String nodeId : offlineIds) {
                    MeshCloudStatusManager.getInstance().updateDevCloudStatus(meshId, devId, nodeId, false);
                }
            }
        }

        synchronized (listeners) {
            for (IMeshDevListener item : listeners) {
                if (item != null) {
                    item.onStatusChanged(onlineIds, offlineIds, devId);
                }
            }
        }
    }

    public void notifyRemoved(String devId) {
        synchronized (listeners) {
            for (IMeshDevListener item : listeners) {
                if (item != null) {
                    item.onRemoved(devId);
                }
            }
        }
    }

    /**
     * RawParser sees the bytes before any listener does, and the same array is then passed on
     * unchanged.
     */
    private void notifyRawDataUpdate(byte[] data) {
        RawParser.parseCommand(meshId, data);
        synchronized (listeners) {
            for (IMeshDevListener item : listeners) {
                if (item != null) {
                    item.onRawDataUpdate(data);
                }
            }
        }
    }

    private void notifyDevInfoUpdate(String devId) {
        synchronized (listeners) {
            for (IMeshDevListener item : listeners) {
                if (item != null) {
                    item.onDevInfoUpdate(devId);
                }
            }
        }
    }

    /**
     * Walks every cached response bean and splits them into two groups. Nodes already in this mesh
     * whose node id is listed are re-parented and collected. Beans outside the mesh with no parent
     * yet are adopted by uuid, but they are not collected or reported. The plugin is used without
     * a null check, so the service must be present.
     */
    private void updateSubDevices(DeviceBean deviceBean, String parentId, String[] subDevuuids) {
        ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        List<DeviceRespBean> respBeans = iTuyaDevicePlugin.getDataInstance().getDevRespBeanList();
        List<String> subIds = new ArrayList<>();
        for (DeviceRespBean respBean : respBeans) {
            DeviceBean itemDevice = iTuyaDevicePlugin.getDataInstance().getDeviceBean(respBean.getDevId());
            if (itemDevice == null) {
                continue;
            }
            if (TextUtils.equals(itemDevice.getMeshId(), meshId)) {
                for (String id : subDevuuids) {
                    if (TextUtils.equals(respBean.getNodeId(), id)) {
                        // A non-null deviceBean means the listed nodes now hang under that
                        // gateway. Null means the event named the mesh itself, so the parent is
                        // cleared and the communication node is emptied.
                        if (deviceBean != null) {
                            respBean.getDeviceTopo().setParentDevId(deviceBean.getDevId());
                            respBean.getCommunication().setCommunicationNode(deviceBean.getDevId());
                            respBean.getDeviceTopo().setMeshId(meshId);
                        } else {
                            respBean.getDeviceTopo().setParentDevId(null);
                            respBean.getCommunication().setCommunicationNode("");
                            respBean.getDeviceTopo().setMeshId(meshId);
                        }
                        subIds.add(id);
                        // Stops after the first matching id, so each bean is updated at most once.
                        break;
                    }
                }
            } else if (TextUtils.isEmpty(respBean.getDeviceTopo().getParentDevId())) {
                for (String id : subDevuuids) {
                    if (TextUtils.equals(respBean.getUuid(), id)) {
                        respBean.getDeviceTopo().setNodeId(id);
                        respBean.getDeviceTopo().setParentDevId(parentId);
                        respBean.getCommunication().setCommunicationNode(parentId);
                        break;
                    }
                }
            }
        }
        // Re-parented nodes are reported online with an empty devId, so nothing is written to
        // MeshCloudStatusManager.
        if (subIds.size() > 0) {
            notifyStatusChanged2(subIds, null, "");
        }
    }

    /**
     * The holder supplies the server flag, while network availability is read fresh from the
     * application context.
     */
    @Override
    public void onEventMainThread(BooleanHolder holder) {
        boolean available = NetworkUtil.isNetworkAvailable(TuyaSdk.getApplication());
        refreshNetworkStatus(available, holder.getEnabled());
    }

    /**
     * The BLE-mesh-WiFi check comes first, so a device that also passes isBleMesh takes the status
     * branch. For such a device its single node id is reported online or offline according to
     * isCloudOnline, with its devId so the state is recorded. For a plain BLE mesh device that is
     * not locally online, its cached dps are re-sent as a non-local dp update.
     */
    @Override
    public void onEventMainThread(DevUpdateEventModel event) {
        ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (iTuyaDevicePlugin == null) {
            return;
        }
        DeviceBean deviceBean = iTuyaDevicePlugin.getDataInstance().getDeviceBean(event.getDevId());
        if (deviceBean != null && deviceBean.isBleMeshWifi() && (TextUtils.equals(deviceBean.getCommunicationId(), meshId) || TextUtils.equals(deviceBean.getMeshId(), meshId))) {
            List<String> onlineIds = new ArrayList<>();
            List<String> offlineIds = new ArrayList<>();
            if (deviceBean.isCloudOnline()) {
                onlineIds.add(deviceBean.getNodeId());
            } else {
                offlineIds.add(deviceBean.getNodeId());
            }
            notifyStatusChanged2(onlineIds, offlineIds, event.getDevId());

        } else if (deviceBean != null && deviceBean.isBleMesh() && (TextUtils.equals(deviceBean.getCommunicationId(), meshId) || TextUtils.equals(deviceBean.getMeshId(), meshId))) {
            if (!deviceBean.getIsLocalOnline()) {
                notifyDpUpdate(deviceBean.getNodeId(), JSONObject.toJSONString(deviceBean.getDps()), false);
            }
        }

    }

    /**
     * Items are treated as online ids, extra items as offline ids, and the title as devId. When
     * the id resolves to a device whose parent is another mesh, the direct mesh-id comparison is
     * not tried.
     */
    @Override
    public void onEventMainThread(TitledListsEvent event) {
        DeviceBean deviceBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(event.getId());
        }
        if (deviceBean != null) {
            if (TextUtils.equals(meshId, deviceBean.getParentId())) {
                notifyStatusChanged2(event.getItems(), event.getExtraItems(), event.getTitle());
            }
        } else if (TextUtils.equals(meshId, event.getId())) {
            notifyStatusChanged2(event.getItems(), event.getExtraItems(), event.getTitle());
        }
    }

    /**
     * Matched by the event's name and reported with an empty devId, so cloud status is not
     * recorded.
     */
    @Override
    public void onEvent(DeviceListEvent event) {
        if (TextUtils.equals(meshId, event.getName())) {
            notifyStatusChanged2(event.getItems(), event.getExtraItems(), "");
        }
    }

    /**
     * Mode 1 goes to notifyRemoved and mode 2 to notifyDevInfoUpdate; other modes produce no
     * callback. There are three ways to match: the event's mesh id names a device parented by this
     * mesh, it equals this mesh id, or it is empty and the devId's own device belongs to this
     * mesh.
     */
    @Override
    public void onEventMainThread(DeviceUpdateEventModel event) {
        DeviceBean deviceBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(event.getMeshId());
        }
        if (deviceBean != null) {
            if (TextUtils.equals(meshId, deviceBean.getParentId())) {

                if (event.getMode() == 1) {
                    notifyRemoved(event.getDevId());
                } else if (event.getMode() == 2) {
                    notifyDevInfoUpdate(event.getDevId());
                }
            }
        } else {
            if (TextUtils.equals(meshId, event.getMeshId())) {
                if (event.getMode() == 1) {
                    notifyRemoved(event.getDevId());
                } else if (event.getMode() == 2) {
                    notifyDevInfoUpdate(event.getDevId());
                }
            } else if (TextUtils.isEmpty(event.getMeshId()) && !TextUtils.isEmpty(event.getDevId())) {
                ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
                DeviceBean itemDevice = iTuyaDevicePlugin.getDataInstance().getDeviceBean(event.getDevId());
                if (itemDevice != null && TextUtils.equals(itemDevice.getMeshId(), meshId)) {
                    if (event.getMode() == 1) {
                        notifyRemoved(event.getDevId());
                    } else if (event.getMode() == 2) {
                        notifyDevInfoUpdate(event.getDevId());
                    }
                }
            }
        }

        // This block runs independently of the matching above. When a device is removed from this
        // mesh, any cached bean whose mesh id equals the removed devId is moved directly under the
        // mesh and reported online. Take a removed gateway G with sub-nodes n1 and n2: both get a
        // null parent and an empty communication node, and onStatusChanged receives [n1, n2].
        if (TextUtils.equals(event.getMeshId(), meshId)) {
            if (event.getMode() == 1) {
                List<String> nodeIds = new ArrayList<>();
                ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
                List<DeviceRespBean> respBeans = iTuyaDevicePlugin.getDataInstance().getDevRespBeanList();
                for (DeviceRespBean respBean : respBeans) {
                    if (TextUtils.equals(respBean.getMeshId(), event.getDevId())) {
                        respBean.getDeviceTopo().setMeshId(meshId);
                        respBean.getDeviceTopo().setParentDevId(null);
                        respBean.getCommunication().setCommunicationNode("");
                        nodeIds.add(respBean.getNodeId());
                    }
                }
                if (nodeIds.size() > 0) {
                    notifyStatusChanged2(nodeIds, null, "");
                }
            } else {
                event.getMode();
            }
        }
    }

    /**
     * Availability comes from the event; server state is polled from the plugin at this moment.
     */
    @Override
    public void onEvent(NetWorkStatusEventModel event) {
        refreshNetworkStatus(event.isAvailable(), isServerConnected());
    }

    /**
     * The event's mac is passed as the node id and its name as the dp string; type -2 sets the
     * local-online flag. When the event targets the mesh itself with type -2, the matching
     * sub-device's stored dps are updated before listeners are called.
     */
    @Override
    public void onEventMainThread(DeviceDetailEvent event) {
        DeviceBean deviceBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(event.getUuid());
        }
        if (deviceBean != null) {
            if (TextUtils.equals(meshId, deviceBean.getParentId())) {
                notifyDpUpdate(event.getMac(), event.getName(), event.getType() == -2);

            }
        } else if (TextUtils.equals(meshId, event.getUuid())) {
            if (event.getType() == -2) {
                DeviceBean bean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(meshId, event.getMac());
                if (bean != null) {
                    DeviceStatusUpdater.updateDeviceDps(bean.getDevId(), event.getName(), false);
                }
            }
            notifyDpUpdate(event.getMac(), event.getName(), event.getType() == -2);
        }
    }

    /**
     * Raw frames are routed by tag alone, with no device lookup.
     */
    @Override
    public void onEvent(DataEvent event) {
        if (TextUtils.equals(meshId, event.getTag())) {
            notifyRawDataUpdate(event.getData());
        }
    }

    /**
     * Each report in the batch produces its own non-local dp callback keyed by its cid; a null
     * report list produces none.
     */
    @Override
    public void onEventMainThread(BatchReportEvent event) {
        if (TextUtils.equals(event.getTag(), meshId)) {

            List<BlueMeshBatchReportBean> batchReportBeans = event.getReports();

            if (batchReportBeans != null) {
                for (BlueMeshBatchReportBean batchReportBean : batchReportBeans) {
                    notifyDpUpdate(batchReportBean.getCid(), JSONObject.toJSONString(batchReportBean.getDps()), false);
                }
            }

        }
    }

    /**
     * Uses the same two-way routing as the other dp handlers, with type -2 marking the update as
     * local.
     */
    @Override
    public void onEventMainThread(ZigbeeSubDevDpUpdateEventModel event) {
        DeviceBean deviceBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(event.getMeshId());
        }
        if (deviceBean != null) {
            if (TextUtils.equals(meshId, deviceBean.getParentId())) {
                notifyDpUpdate(event.getCid(), event.getDps(), event.getType() == -2);
            }
        } else if (TextUtils.equals(meshId, event.getMeshId())) {
            notifyDpUpdate(event.getCid(), event.getDps(), event.getType() == -2);
        }
    }

    /**
     * The name is a comma-separated list of node ids or uuids, for example "a,b" becomes ["a",
     * "b"]. The relation update is posted after updateSubDevices, so its receivers see the
     * rewritten topology. A gateway event passes the gateway as the new parent; an event on the
     * mesh itself passes null.
     */
    @Override
    public void onEventMainThread(DeviceInfoEvent event) {
        DeviceBean deviceBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(event.getId());
        }
        String[] subDevuuids = event.getName().split(",");
        if (deviceBean != null && TextUtils.equals(meshId, deviceBean.getParentId())) {
            updateSubDevices(deviceBean, event.getId(), subDevuuids);
            BlueMeshEventSender.postRelationUpdate(event.getId(), event.getName(), event.getValue());

        } else if (TextUtils.equals(meshId, event.getId())) {
            updateSubDevices(null, event.getId(), subDevuuids);
            BlueMeshEventSender.postRelationUpdate(event.getId(), event.getName(), event.getValue());
        }
    }

    /**
     * The local-online flag is the inverse of isFromCloud, and the callback is keyed by the
     * device's node id rather than its devId.
     */
    @Override
    public void onEventMainThread(DpUpdateEventModel event) {

        DeviceBean deviceBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDeviceBean(event.getDevId());
        }

        if (deviceBean != null && TextUtils.equals(deviceBean.getMeshId(), meshId)) {
            notifyDpUpdate(deviceBean.getNodeId(), event.getDp(), !event.isFromCloud());
        }
    }
}
