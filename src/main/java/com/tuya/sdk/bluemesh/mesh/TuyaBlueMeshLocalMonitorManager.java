/*
 * Fans events from the SDK event bus out to the listeners of one mesh, with one manager per mesh
 * id. Each handler first decides whether the event belongs to this mesh. It matches either the
 * event's id directly or, when that id resolves to a known device, the device's parent id. It then
 * calls a notify helper, which walks the shared copy-on-write listener list and invokes the
 * matching listener method. Status changes that carry a gateway id are first written to the cloud
 * status manager, and raw reports are first run through the raw parser. Instances live in a static
 * map from getInstance until onDestroy.
 */
package com.tuya.sdk.bluemesh.mesh;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.bluemesh.interior.MeshEventSender;
import com.tuya.sdk.bluemesh.interior.event.MeshBatchReportEvent;
import com.tuya.sdk.bluemesh.interior.event.MeshBatchReportEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshDeviceRelationUpdateEvent;
import com.tuya.sdk.bluemesh.interior.event.MeshDeviceRelationUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshDpUpdateEvent;
import com.tuya.sdk.bluemesh.interior.event.MeshDpUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshLocalOnlineStatusUpdateEvent;
import com.tuya.sdk.bluemesh.interior.event.MeshLocalOnlineStatusUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshOnlineStatusUpdateEvent;
import com.tuya.sdk.bluemesh.interior.event.MeshOnlineStatusUpdateEventModel;
import com.tuya.sdk.bluemesh.interior.event.MeshRawReportEvent;
import com.tuya.sdk.bluemesh.interior.event.MeshRawReportEventModel;
import com.tuya.sdk.bluemesh.interior.event.MqttConnectStatusEvent;
import com.tuya.sdk.bluemesh.interior.event.MqttConnectStatusEventModel;
import com.tuya.sdk.bluetooth.MeshCloudStatusManager;
import com.tuya.sdk.bluemesh.mesh.parse.RawParser;
import com.tuya.sdk.bluemesh.mesh.utils.MeshLogServiceUtil;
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
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEvent;
import com.tuya.smart.interior.event.ZigbeeSubDevDpUpdateEventModel;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.bluemesh.IMeshDevListener;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TuyaBlueMeshLocalMonitorManager
        implements MeshLocalOnlineStatusUpdateEvent, MqttConnectStatusEvent,
        NetWorkStatusEvent, DevUpdateEvent, DeviceUpdateEvent,
        MeshOnlineStatusUpdateEvent, MeshDpUpdateEvent,
        MeshRawReportEvent, MeshBatchReportEvent, ZigbeeSubDevDpUpdateEvent, MeshDeviceRelationUpdateEvent {

    /**
     * Static and shared by every mesh. It is a plain HashMap, filled by getInstance and emptied
     * per mesh by onDestroy.
     */
    private static Map<String, TuyaBlueMeshLocalMonitorManager> mTuyaBlueMeshMap = new HashMap<>();
    /**
     * Copy-on-write, so each notify loop walks a snapshot and changes made during a callback apply
     * from the next notification.
     */
    private List<IMeshDevListener> mIDevListeners = new CopyOnWriteArrayList<>();
    private String mMeshId;

    private TuyaBlueMeshLocalMonitorManager(String meshId) {
        mMeshId = meshId;
        // Registering here means the instance receives events as soon as getInstance creates it,
        // before any listener is added; events arriving then reach an empty list.
        TuyaSdk.getEventBus().register(this);
    }

    /**
     * One manager per meshId, kept until its onDestroy. The map check is not synchronized,
     * so getInstance should be called from one thread. onDestroy unregisters from the event bus
     * and removes the instance from the map, so a later getInstance creates a new one.
     */
    public static TuyaBlueMeshLocalMonitorManager getInstance(String meshId) {
        // HashMap accepts a null key, so a null meshId also gets its own cached manager.
        if (mTuyaBlueMeshMap.containsKey(meshId)) {
            return mTuyaBlueMeshMap.get(meshId);
        }

        TuyaBlueMeshLocalMonitorManager manager = new TuyaBlueMeshLocalMonitorManager(meshId);
        mTuyaBlueMeshMap.put(meshId, manager);
        return manager;
    }

    public void registerMeshDevListener(IMeshDevListener listener) {
        if (listener == null) {
            return;
        }
        // Duplicates are not checked, so a listener added twice is called twice per notification.
        // One unRegisterMeshDevListener call removes only its first occurrence.
        mIDevListeners.add(listener);
    }

    @Override
    public void onEvent(MeshLocalOnlineStatusUpdateEventModel model) {
        // The empty gateway id makes notifyStatusChanged skip the cloud status update and only
        // inform listeners.
        if (TextUtils.equals(mMeshId, model.getMeshId())) {
            notifyStatusChanged(model.getOnline(), model.getOffline(), "");
        }
    }

    public void unRegisterMeshDevListener(IMeshDevListener listener) {
        if (listener == null) {
            return;
        }
        mIDevListeners.remove(listener);
    }

    public void onDestroy() {
        // Listeners are not cleared here; the instance stops receiving bus events and leaves the
        // map.
        TuyaSdk.getEventBus().unregister(this);
        mTuyaBlueMeshMap.remove(mMeshId);
    }

    private void netStatusCheck(boolean isNetOk, boolean isMqttOk) {
        // Reports offline when either the network or MQTT is down; otherwise reports true.
        if (!isNetOk || !isMqttOk) {
            notifyNetworkStatusChanged(false);
        } else {
            notifyNetworkStatusChanged(true);
        }
    }

    /**
     * Returns false when the device plugin is unavailable, which netStatusCheck then reports as
     * offline.
     */
    private boolean isServiceConnect() {
        ITuyaDevicePlugin itd = PluginManager.service(ITuyaDevicePlugin.class);
        if (itd != null) {
            return itd.getServerInstance().isServerConnect();
        }
        return false;
    }

    @Override
    public void onEventMainThread(MqttConnectStatusEventModel model) {
        // This event carries only the MQTT state, so network availability is read live. The
        // network event handler below does the reverse and reads MQTT state through
        // isServiceConnect.
        boolean isNetOk = NetworkUtil.isNetworkAvailable(TuyaSdk.getApplication());
        boolean isMqttOk = model.isConnect();
        netStatusCheck(isNetOk, isMqttOk);
    }


    public void onEventMainThread(DevUpdateEventModel event) {
        ITuyaDevicePlugin itd = PluginManager.service(ITuyaDevicePlugin.class);
        if (itd == null) {
            return;
        }
        DeviceBean deviceBean = itd.getDataInstance().getDeviceBean(event.getDevId());
        // A Wi-Fi-capable mesh device is tested first, so a device passing both checks takes this
        // branch. Its cloud online state becomes a one-node status change with the event's devId
        // as gateway id. A plain mesh device instead has its cached dps re-sent as a non-local dp
        // update, but only while it is not locally online. Devices of other meshes are ignored.
        if (deviceBean != null && deviceBean.isBleMeshWifi() && TextUtils.equals(deviceBean.getMeshId(), mMeshId)) {
            List<String> online = new ArrayList<>();
            List<String> offline = new ArrayList<>();
            // Example: a cloud-online device with node n gives online [n] and offline []. Because
            // the devId is non-empty, n is recorded as cloud-online in the cloud status manager
            // before listeners are told.
            if (deviceBean.isCloudOnline()) {
                online.add(deviceBean.getNodeId());
            } else {
                offline.add(deviceBean.getNodeId());
            }
            notifyStatusChanged(online, offline, event.getDevId());
        } else if (deviceBean != null && deviceBean.isBleMesh() && TextUtils.equals(deviceBean.getMeshId(), mMeshId)) {
            if (!deviceBean.getIsLocalOnline()) {
                notifyDpUpdate(deviceBean.getNodeId(), JSONObject.toJSONString(deviceBean.getDps()), false);
            }
        }
    }

    @Override
    public void onEventMainThread(MeshOnlineStatusUpdateEventModel model) {
        // The event's mesh id may name a device rather than a mesh. If the device plugin knows
        // such a device, the event belongs here when that device's parent is this mesh; otherwise
        // the id is compared with this mesh directly.
        DeviceBean subDevBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            subDevBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().
                    getDeviceBean(model.getMeshId());
        }
        if (subDevBean != null) {
            if (TextUtils.equals(mMeshId, subDevBean.getParentId())) {
                notifyStatusChanged(model.getOnline(), model.getOffline(), model.getDevId());
            }
        } else {
            if (TextUtils.equals(mMeshId, model.getMeshId())) {
                notifyStatusChanged(model.getOnline(), model.getOffline(), model.getDevId());
            }
        }
    }

    /**
     * Membership is found in one of three ways: through a known device's parent, by direct mesh
     * id, or, when the mesh id is empty, through the device looked up by devId. Mode 1 notifies a
     * removal and mode 2 an info update; any other mode notifies nothing from this part.
     */
    public void onEventMainThread(DeviceUpdateEventModel model){
        DeviceBean bean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            bean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().
                    getDeviceBean(model.getMeshId());
        }
        if (bean != null) {
            if (TextUtils.equals(mMeshId, bean.getParentId())) {
                if (model.getMode() == 1) {
                    notifyDevRemoved(model.getDevId());
                } else if (model.getMode() == 2) {
                    notifyDevInfoUpdate(model.getDevId());
                }
            }
        } else {
            // 事件携带的meshId为空时，需要根据devId查询
            if (TextUtils.equals(mMeshId, model.getMeshId())) {
                if (model.getMode() == 1) {
                    notifyDevRemoved(model.getDevId());
                } else if (model.getMode() == 2) {
                    notifyDevInfoUpdate(model.getDevId());
                }
            } else if (TextUtils.isEmpty(model.getMeshId()) && !TextUtils.isEmpty(model.getDevId())) {
                // Reached only when the event has no mesh id, so the device's own mesh id decides
                // membership.
                DeviceBean devBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().
                        getDeviceBean(model.getDevId());
                if (devBean != null && TextUtils.equals(devBean.getMeshId(), mMeshId)) {
                    if (model.getMode() == 1) {
                        notifyDevRemoved(model.getDevId());
                    } else if (model.getMode() == 2) {
                        notifyDevInfoUpdate(model.getDevId());
                    }
                }
            }
        }

        // Runs in addition to the routing above. For mode 1 on this mesh, each cached response
        // bean whose mesh id equals the event's devId is moved to this mesh and its node reported
        // online with no gateway id. Example: devId G and beans with mesh id G and nodes 01 and 02
        // are both rewritten, and listeners get online [01, 02] with offline null.
        if (TextUtils.equals(model.getMeshId(), mMeshId)) {
            if (model.getMode() == 1) {
                List<String> online = new ArrayList<>();
                List<DeviceRespBean> deviceList = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDevRespBeanList();
                for (DeviceRespBean respBean : deviceList) {
                    if (TextUtils.equals(respBean.getMeshId(), model.getDevId())) {
                        respBean.setMeshId(mMeshId);
                        online.add(respBean.getNodeId());
                    }
                }
                if (online.size() > 0) {
                    notifyStatusChanged(online, null, "");
                }
            } else if (model.getMode() == 2) {
            }
        }
    }

    /**
     * Network events carry only network availability; the MQTT state comes from the device
     * plugin's server connection.
     */
    public void onEvent(NetWorkStatusEventModel eventModel) {
        boolean isNetOk = eventModel.isAvailable();
        boolean isMqttOk = isServiceConnect();
        netStatusCheck(isNetOk, isMqttOk);
    }


    @Override
    public void onEventMainThread(MeshDpUpdateEventModel model) {
        // Uses the same parent-or-direct routing as the online status handler.
        DeviceBean subDevBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            subDevBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().
                    getDeviceBean(model.getMeshId());
        }
        // type -2 marks a dp report received locally
        if (subDevBean != null) {
            if (TextUtils.equals(mMeshId, subDevBean.getParentId())) {
                notifyDpUpdate(model.getCid(), model.getDps(), model.getType() == -2);
            }
        } else {
            if (TextUtils.equals(mMeshId, model.getMeshId())) {
                // For a locally received report on this mesh, the cid is resolved to a sub-device
                // so the dp change can be logged under its devId. Unknown nodes are not logged,
                // but listeners are still notified. The parent-routed branch above does no such
                // logging.
                if (model.getType() == -2) {
                    DeviceBean deviceBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getSubDeviceBeanByNodeId(mMeshId, model.getCid());
                    if (deviceBean != null) {
                        MeshLogServiceUtil.sendDpEvent(deviceBean.getDevId(), model.getDps(), false);
                    }
                }
                notifyDpUpdate(model.getCid(), model.getDps(), model.getType() == -2);
            }
        }
    }

    @Override
    public void onEvent(MeshRawReportEventModel model) {
        if (TextUtils.equals(mMeshId, model.getMeshId())) {
            notifyRawDataUpdate(model.getRaw());
        }
    }

    @Override
    public void onEventMainThread(MeshBatchReportEventModel model) {
        // Matched on topic id. Each bean becomes its own non-local dp update, with its dps
        // serialized to a JSON string, in list order; a null list notifies nothing.
        if (TextUtils.equals(model.getTopicId(), mMeshId)) {
            List<BlueMeshBatchReportBean> blueMeshBatchReportBeen = model.getBlueMeshBatchReportBeen();
            if (blueMeshBatchReportBeen != null) {
                for (BlueMeshBatchReportBean blueMeshBatchReportBean : blueMeshBatchReportBeen) {
                    notifyDpUpdate(blueMeshBatchReportBean.getCid(), JSONObject.toJSONString(blueMeshBatchReportBean.getDps()), false);
                }
            }
        }

    }

    /**
     * Same routing as mesh dp updates, but locally received reports are not logged.
     */
    public void onEventMainThread(ZigbeeSubDevDpUpdateEventModel model){
        DeviceBean subDevBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            subDevBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().
                    getDeviceBean(model.getMeshId());
        }
        if (subDevBean != null) {
            if (TextUtils.equals(mMeshId, subDevBean.getParentId())) {
                notifyDpUpdate(model.getCid(), model.getDps(), model.getType() == -2);
            }
        } else {
            if (TextUtils.equals(mMeshId, model.getMeshId())) {
                notifyDpUpdate(model.getCid(), model.getDps(), model.getType() == -2);
            }
        }
    }

    private void notifyNetworkStatusChanged(boolean status) {
        // Listener lists are iterated under the list's own lock. The list is copy-on-write, so a
        // listener that registers or unregisters during a callback does not disturb the iteration.
        synchronized (mIDevListeners) {
            for (IMeshDevListener l : mIDevListeners) {
                if (l != null) {
                    l.onNetworkStatusChanged(mMeshId, status);
                }
            }
        }
    }

    private void notifyDpUpdate(String nodeId, String dpStr, boolean isFromLocal) {
        synchronized (mIDevListeners) {
            for (IMeshDevListener l : mIDevListeners) {
                if (l != null) {
                    l.onDpUpdate(nodeId, dpStr, isFromLocal);
                }
            }
        }
    }

    /**
     * The gateway id decides whether cloud status is recorded. Only with a non-empty gwId is each
     * online node marked true and each offline node false; null lists are skipped. Listeners
     * always receive the lists as passed, nulls included, and callers use an empty gwId for
     * locally derived changes.
     */
    private void notifyStatusChanged(List<String> online, List<String> offline, String gwId) {
        if (!TextUtils.isEmpty(gwId)) {
            if (online != null) {
                for (String nodeId : online) {
                    MeshCloudStatusManager.getInstance().updateDevCloudStatus(mMeshId, gwId, nodeId, true);
                }
            }
            if (offline != null) {
                for (String nodeId : offline) {
                    MeshCloudStatusManager.getInstance().updateDevCloudStatus(mMeshId, gwId, nodeId, false);
                }
            }
        }

        synchronized (mIDevListeners) {
            for (IMeshDevListener l : mIDevListeners) {
                if (l != null) {
                    l.onStatusChanged(online, offline, gwId);
                }
            }
        }
    }

    private void notifyRawDataUpdate(byte[] bytes) {
        // The bytes are parsed for this mesh before any listener sees them, and the same array is
        // then handed to each listener.
        RawParser.rawParser(mMeshId, bytes);
        synchronized (mIDevListeners) {
            for (IMeshDevListener l : mIDevListeners) {
                if (l != null) {
                    l.onRawDataUpdate(bytes);
                }
            }
        }
    }

    private void notifyDevInfoUpdate(String devId) {
        synchronized (mIDevListeners) {
            for (IMeshDevListener l : mIDevListeners) {
                if (l != null) {
                    l.onDevInfoUpdate(devId);
                }
            }
        }
    }

    /**
     * The only public notify helper, so code outside the event handlers can announce a removal to
     * this mesh's listeners.
     */
    public void notifyDevRemoved(String devId) {
        synchronized (mIDevListeners) {
            for (IMeshDevListener l : mIDevListeners) {
                if (l != null) {
                    l.onRemoved(devId);
                }
            }
        }
    }

    @Override
    public void onEventMainThread(MeshDeviceRelationUpdateEventModel model) {
        DeviceBean subDevBean = null;
        if (PluginManager.service(ITuyaDevicePlugin.class) != null) {
            subDevBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().
                    getDeviceBean(model.getTopicId());
        }

        // getCids must be non-null, since the split runs before the routing check. For example,
        // "01,02" splits into ["01", "02"], and an empty string into a single empty id.
        String[] cids = model.getCids().split(",");
        if (subDevBean != null) {
            if (TextUtils.equals(mMeshId, subDevBean.getParentId())) {
                updateDeviceRelation(model.getTopicId(), cids);
                // After the local relation update, the event is re-sent globally with the original
                // cid string and type.
                MeshEventSender.meshDeviceRelationUpdateGlobal(model.getTopicId(), model.getCids(), model.getType());
            }
        } else {
            if (TextUtils.equals(mMeshId, model.getTopicId())) {
                updateDeviceRelation(model.getTopicId(), cids);
                MeshEventSender.meshDeviceRelationUpdateGlobal(model.getTopicId(), model.getCids(), model.getType());
            }
        }
    }

    /**
     * Walks every cached response bean and skips any without a device record. A bean whose device
     * belongs to this mesh and whose node id is among the cids is moved to topicId and reported
     * online. A bean with no mesh id whose uuid matches a cid takes that cid as node id and
     * topicId as mesh id, but is not reported online.
     */
    private void updateDeviceRelation(String topicId, String[] cids) {
        List<DeviceRespBean> deviceList = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getDevRespBeanList();
        List<String> online = new ArrayList<>();
        for (DeviceRespBean respBean : deviceList) {
            DeviceBean devBean = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().
                    getDeviceBean(respBean.getDevId());
            if (devBean == null) {
                continue;
            }
            if (TextUtils.equals(devBean.getMeshId(), mMeshId)) {
                for (String nodeId : cids) {
                    if (TextUtils.equals(respBean.getNodeId(), nodeId)) {
                        respBean.setMeshId(topicId);
                        online.add(nodeId);
                        // Stops at the first matching cid, so each bean adds at most one entry to
                        // online.
                        break;
                    }
                }
            } else if (TextUtils.isEmpty(respBean.getMeshId())) {
                for (String nodeId : cids) {
                    if (TextUtils.equals(respBean.getUuid(), nodeId)) {
                        respBean.setNodeId(nodeId);
                        respBean.setMeshId(topicId);
                        break;
                    }
                }
            }
        }
        // Listeners are notified only when some node matched, with null offline and an empty
        // gateway id, so nothing is written to cloud status.
        if (online.size() > 0) {
            notifyStatusChanged(online, null, "");
        }
    }
}
