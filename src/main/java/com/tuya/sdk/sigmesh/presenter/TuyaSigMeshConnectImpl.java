/*
 * Drives one connection at a time and tracks its progress in mStatus. startConnect scans, and the
 * first proxy that advertises the mesh is connected. configMtu, enableNotification and ready then
 * run in turn, each started from the previous step's callback. ready caches the connected mesh,
 * sets up the local transport and reports success; after that, each notified proxy PDU goes
 * through onProxyPdu, toMeshMessage and reportDps. A failure goes through fail, which reports at
 * most once, and stopConnect tears everything down without reporting.
 */
package com.tuya.sdk.sigmesh.presenter;

import com.tuya.sdk.blelib.model.BleGattService;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanFilter;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.sdk.bluemesh.interior.MeshEventSender;
import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.local.login.IConnectAndLoginListener;
import com.tuya.sdk.bluemesh.mesh.TuyaBlueMeshCache;
import com.tuya.sdk.bluetooth.BlueMeshEventSender;
import com.tuya.sdk.sigmesh.SigMeshLocalManager;
import com.tuya.sdk.sigmesh.TuyaSigMeshConnect;
import com.tuya.sdk.sigmesh.action.GroupDeviceGetAction;
import com.tuya.sdk.sigmesh.action.MtuConfigAction;
import com.tuya.sdk.sigmesh.action.ProxyCommandAction;
import com.tuya.sdk.sigmesh.action.SigMeshNotificationAction;
import com.tuya.sdk.sigmesh.bean.AccessMessage;
import com.tuya.sdk.sigmesh.bean.ControlMessage;
import com.tuya.sdk.sigmesh.bean.Message;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.sdk.sigmesh.cache.TuyaSigMeshCacheManager;
import com.tuya.sdk.sigmesh.connect.ConnectSigMesh;
import com.tuya.sdk.sigmesh.manager.TuyaSigMeshLocalOnlineManager;
import com.tuya.sdk.sigmesh.manager.TuyaSigMeshTimeManager;
import com.tuya.sdk.sigmesh.parse.SigMeshDpParserFactory;
import com.tuya.sdk.sigmesh.provisioner.ConfigModelSubscriptionStatus;
import com.tuya.sdk.sigmesh.provisioner.GenericOnOffStatus;
import com.tuya.sdk.sigmesh.provisioner.GroupDeviceGetStatus;
import com.tuya.sdk.sigmesh.provisioner.VendorDSTRequestStatus;
import com.tuya.sdk.sigmesh.provisioner.VendorModelMessageStatus;
import com.tuya.sdk.sigmesh.provisioner.VendorModelStatus;
import com.tuya.sdk.sigmesh.provisioner.VendorSubscriptionListStatus;
import com.tuya.sdk.sigmesh.provisioner.VendorTimeRequestStatus;
import com.tuya.sdk.sigmesh.transport.MeshMessage;
import com.tuya.sdk.sigmesh.transport.TransportLayerCallback;
import com.tuya.sdk.sigmesh.util.AddressUtils;
import com.tuya.sdk.sigmesh.util.ExtendedInvalidCipherTextException;
import com.tuya.sdk.sigmesh.util.SecureUtils;
import com.tuya.sdk.sigmesh.util.SigMeshUtil;
import com.tuya.sdk.sigmesh.util.UuidInfo;
import com.tuya.sdk.tuyamesh.utils.MeshUtil;
import com.tuya.smart.android.blemesh.bean.MeshClientStatusEnum;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Connects the phone to a SIG mesh through one of its proxy nodes: scans for a node that
 * advertises the mesh's network id (Mesh Proxy service data), connects, asks for a larger MTU,
 * turns on proxy notifications and sets up the transport. Messages from the mesh are decrypted,
 * turned into status messages and posted on the event bus (and reported dps as dp updates).
 */
public class TuyaSigMeshConnectImpl {

    private static final String TAG = "TuyaSigMeshConnectImpl";
    /**
     * Scan duration in milliseconds when startConnect is given none.
     */
    private static final long DEFAULT_TIMEOUT = 20000;
    /**
     * The MTU asked for; the node may grant less, and only the granted value is stored.
     */
    private static final int MTU = 517;
    /** Config Vendor Model Subscription List, and the vendor model's status opcode (0xCD). */
    private static final int VENDOR_SUBSCRIPTION_LIST = 0x802C;
    private static final int VENDOR_STATUS = 0xCD;

    /**
     * Moves from IDLE to SEARCHING to CONNECTING, then to CONNECT_SUCCESS or CONNECT_FAILURE; the
     * scan callbacks act only while it is SEARCHING.
     */
    private MeshClientStatusEnum mStatus = MeshClientStatusEnum.IDLE;
    private SigMeshBean mSigMeshBean;
    private TuyaSigMeshConnect.ITuyaSigMeshConnectCallback mCallback;
    private ScanRequest mScanRequest;
    private ConnectSigMesh mConnect;
    private SearchDeviceBean mNode;
    /**
     * Set only once ready has run; stopConnect uses it to know that there are cache entries to
     * remove.
     */
    private TuyaSigMeshBean mConnected;

    public void startConnect(SigMeshBean sigMeshBean, TuyaSigMeshConnect.ITuyaSigMeshConnectCallback callback) {
        startConnect(sigMeshBean, DEFAULT_TIMEOUT, callback);
    }

    public void startConnect(SigMeshBean sigMeshBean, long timeout, TuyaSigMeshConnect.ITuyaSigMeshConnectCallback callback) {
        // Any earlier scan, link and cached mesh are torn down first, with no report to the
        // earlier callback.
        stopConnect();
        mSigMeshBean = sigMeshBean;
        mCallback = callback;
        mStatus = MeshClientStatusEnum.SEARCHING;
        // k3 of the network key gives the 8-byte network id that proxy nodes of this mesh
        // advertise; it is computed once and captured by the filter.
        final byte[] networkId = SecureUtils.calculateK3(SigMeshUtil.toByteArray(sigMeshBean.getNetWorkkey()));
        mScanRequest = new ScanRequest.Builder()
                .setType(FilterTypeEnum.ADD)
                .setDuration(timeout)
                .setTag(TAG)
                .setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean bean) {
                        return isProxyOf(bean.scanRecord, networkId);
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean bean) {
                        return false;
                    }
                })
                .setResponse(new LeScanResponse() {
                    @Override
                    public void onScanStart() {
                    }

                    @Override
                    public void onScanCancel() {
                        // Once a node is found the status is no longer SEARCHING, so the cancel or
                        // stop that stopSearch causes is not reported as a failure.
                        if (mStatus == MeshClientStatusEnum.SEARCHING) {
                            fail("13005", "bluetooth scan not available");
                        }
                    }

                    @Override
                    public void onScanStop() {
                        if (mStatus == MeshClientStatusEnum.SEARCHING) {
                            fail("13005", "no node of the mesh found");
                        }
                    }

                    @Override
                    public void onDeviceFounded(ScanLeBean bean) {
                        // Only the first matching node is used; results that arrive after it are
                        // ignored.
                        if (mStatus == MeshClientStatusEnum.SEARCHING) {
                            mStatus = MeshClientStatusEnum.CONNECTING;
                            stopSearch();
                            connect(bean);
                        }
                    }
                })
                .build();
        TuyaBleScanner.newInstance(TuyaSdk.getApplication()).addScanRequest(mScanRequest);
    }

    /** Whether an advertisement is a proxy node of the network with this network id. */
    static boolean isProxyOf(byte[] advertisement, byte[] networkId) {
        // Proxy service data starts with an identification type; 0x00 means the next 8 bytes are a
        // network id, so those are compared with this mesh's id, and any other type never matches.
        byte[] data = SigMeshUtil.getServiceData(ScanRecord.parseFromBytes(advertisement), UuidInfo.MESH_PROXY_UUID);
        return data != null && data.length >= 9 && data[0] == 0x00
                && Arrays.equals(Arrays.copyOfRange(data, 1, 9), networkId);
    }

    private void connect(ScanLeBean bean) {
        mStatus = MeshClientStatusEnum.CONNECTING;
        mNode = new SearchDeviceBean();
        mNode.setMacAdress(bean.address);
        mNode.setDevice(bean.device);
        mNode.setMeshName(bean.name);
        mNode.setRssi(bean.rssi);
        mNode.setScanRecord(bean.scanRecord);
        mConnect = new ConnectSigMesh(new IConnectAndLoginListener() {
            @Override
            public void onStep(SearchDeviceBean searchDeviceBean, String step) {
            }

            @Override
            public void onSuccess(SearchDeviceBean searchDeviceBean, boolean isRetry) {
            }

            @Override
            public void onServerFound(List<BleGattService> gattServices) {
                // Finding the GATT services is what moves the connection on; onStep and onSuccess
                // are not used.
                configMtu();
            }

            @Override
            public void onFail(SearchDeviceBean bean, String code, String errorMsg) {
                fail(code, errorMsg);
            }
        });
        mConnect.connectDevice(mNode);
    }

    private void configMtu() {
        // The node is captured so that a reply arriving after stopConnect or a new connect, when
        // mNode has changed, is dropped.
        final SearchDeviceBean node = mNode;
        new MtuConfigAction(node.getMacAdress(), MTU, new MtuConfigAction.IMtuAction() {
            @Override
            public void onSuccess(Integer mtu) {
                if (mNode != node) {
                    return;
                }
                SigMeshLocalManager.getInstance().setMtuSize(mtu);
                enableNotification();
            }

            @Override
            public void onFailure(String code, String error) {
                if (mNode != node) {
                    return;
                }
                // A failed MTU request is not fatal: the stored MTU size is left as it was, and
                // the connection goes on.
                enableNotification();
            }
        }).configMtu();
    }

    private void enableNotification() {
        new SigMeshNotificationAction(mNode.getMacAdress(), new SigMeshNotificationAction.INotificationAction() {
            @Override
            public void onUnSecretNotify(byte[] value) {
                // Notified values are proxy PDUs from the node; they can arrive once notifications
                // are on.
                onProxyPdu(value);
            }

            @Override
            public void enableNotificationSuccess(String notifyType) {
                ready();
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String code, String msg) {
                fail(code, msg);
            }
        }).enableProxyNotification();
    }

    private void ready() {
        final String meshId = mSigMeshBean.getMeshId();
        DeviceBean nodeBean = null;
        // Finds the cloud record of the connected node by its MAC; the last match wins, and with
        // no match null goes to toTuyaSigMeshBean.
        for (DeviceBean bean : new TuyaCloudBlueMeshDevice(meshId).getMeshSubDevList()) {
            if (bean.getMac() != null && MeshUtil.initMac(bean.getMac()).equalsIgnoreCase(mNode.getMacAdress())) {
                nodeBean = bean;
            }
        }
        mConnected = MeshUtil.toTuyaSigMeshBean(mSigMeshBean, mNode, nodeBean);
        TuyaBlueMeshCache.getInstance().putTuyaSigMesh(meshId, mConnected);
        int provisioner = TuyaSigMeshCacheManager.getSigMeshInstance().getSigMeshProvisionerAddress(meshId);
        SigMeshLocalManager.getInstance().initSigMeshFastLocalManager(mConnected.getProvisionedMeshNode(),
                mSigMeshBean.getAppkey(), mSigMeshBean.getNetWorkkey(),
                AddressUtils.getUnicastAddressBytes(provisioner > 0 ? provisioner : 1), new TransportLayerCallback() {
                    @Override
                    public void sendSegmentAcknowledgementMessage(ControlMessage controlMessage) {
                        // Segment acknowledgements go back through the same proxy node.
                        ProxyCommandAction ack = new ProxyCommandAction(mNode.getMacAdress(), null,
                                SigMeshLocalManager.getInstance().getMeshTransport());
                        ack.setMessage(controlMessage);
                        ack.send();
                    }

                    @Override
                    public byte[] getDeviceKeyByNodeId(byte[] src) {
                        // The two source address bytes become a four-digit hex node id, 0x0010
                        // giving "0010", which looks up that node's device key; an unknown node
                        // gives null.
                        DeviceBean bean = new TuyaCloudBlueMeshDevice(meshId).getMeshSubDevBeanByNodeId(String.format("%04x", SigMeshUtil.byte2ToInt(src)));
                        return bean == null ? null : SigMeshUtil.toByteArray(bean.getDevKey());
                    }
                });
        // A sequence number once used is never used again: the saved one, or a later one this
        // phone has sent since.
        SigMeshLocalManager.getInstance().setSeqNumber(Math.max(SigMeshLocalManager.getInstance().getSeqNumber(),
                TuyaSigMeshCacheManager.getSigMeshInstance().getSigMeshSeqCache(meshId)));
        // Set before the callback runs, so a startSearch made from within the callback does not
        // start a new connection.
        mStatus = MeshClientStatusEnum.CONNECT_SUCCESS;
        // The nodes are asked for their status: those that answer are online on the mesh.
        TuyaSigMeshLocalOnlineManager.getInstance().syncDeviceStatus(meshId);
        if (mCallback != null) {
            mCallback.onSuccess(mConnected);
        }
    }

    /** A proxy PDU from the connected node: a network PDU is decrypted and handed on. */
    void onProxyPdu(byte[] pdu) {
        // The low six bits of the first byte are the proxy PDU type and the top two bits its
        // segmentation; only type 0x00, a network PDU, is parsed, and null or empty values are
        // dropped.
        if (pdu == null || pdu.length == 0 || (pdu[0] & 0x3F) != 0x00) {
            return;
        }
        try {
            // parsePdu decrypts with the transport's keys; a PDU that fails to decrypt is logged
            // and dropped.
            Message message = SigMeshLocalManager.getInstance().getMeshTransport().parsePdu(pdu);
            // Only access messages become status messages here; other messages get no
            // notification.
            if (message instanceof AccessMessage) {
                MeshMessage status = toMeshMessage((AccessMessage) message);
                if (status != null) {
                    // The status goes on the event bus first, where a waiting command callback can
                    // match it by source and opcode, and then updates the online state and dps.
                    MeshEventSender.sendSigMeshCommandNotify(status);
                    reportDps(status);
                }
            }
        } catch (ExtendedInvalidCipherTextException e) {
            L.e(TAG, "Decryption failed in " + e.getTag() + " : " + e.getMessage());
        }
    }

    /** The status message of an access message, by its opcode; null for others. */
    static MeshMessage toMeshMessage(AccessMessage message) {
        int opCode = message.getOpCode();
        if (opCode == GenericOnOffStatus.OP_CODE) {
            return new GenericOnOffStatus(message);
        } else if (opCode == ConfigModelSubscriptionStatus.OP_CODE) {
            return new ConfigModelSubscriptionStatus(message);
        } else if (opCode == VENDOR_SUBSCRIPTION_LIST) {
            return new VendorSubscriptionListStatus(message, 0x07D00004);
        } else if (opCode > 0xFFFF && message.getCompanyIdentifier() == 0x07D0) {
            final int vendorOpCode = opCode >> 16;
            // Only a vendor status with more than one parameter byte is tried as a typed status,
            // since its first byte is the command type.
            MeshMessage status = vendorOpCode == VENDOR_STATUS && message.getParameters().length > 1 ? toVendorStatus(message) : null;
            if (status != null) {
                return status;
            }
            // Any other vendor message, or a vendor status with an unknown command type, is
            // wrapped so that getOpCode reports the one-byte vendor opcode that waiting callbacks
            // compare against.
            return new VendorModelMessageStatus(message, 0x07D00004) {
                @Override
                public int getOpCode() {
                    return vendorOpCode;
                }
            };
        }
        // Other opcodes give null and are not posted.
        return null;
    }

    /**
     * A node's vendor status (0xCD) by its command type, its first parameter: a dp report (1), a
     * time (2) or daylight-saving time (3) request, or an answer to a group's member query; null
     * for another.
     */
    static MeshMessage toVendorStatus(AccessMessage message) {
        int commandType = message.getParameters()[0] & 0xFF;
        MeshMessage status;
        // The group member query's command type is checked first.
        if (commandType == GroupDeviceGetAction.commandType()) {
            status = new GroupDeviceGetStatus(message, 0x07D00004);
        } else if (commandType == 2) {
            status = new VendorTimeRequestStatus(message, 0x07D00004);
        } else if (commandType == 3) {
            status = new VendorDSTRequestStatus(message, 0x07D00004);
        } else if (commandType == 1) {
            VendorModelStatus dps = new VendorModelStatus(message, 0x07D00004);
            // The opcode is set to 0xCD so that listeners waiting for the vendor status opcode
            // match a dp report.
            dps.opCode = VENDOR_STATUS;
            status = dps;
        } else {
            return null;
        }
        // Each typed status parses its parameters here, before anything reads its fields.
        status.parseStatusParameters();
        return status;
    }

    /**
     * What a node sends: the node (the element's address less its index) is online on the mesh;
     * its time requests are answered, its answer to a group query goes to the query, its status
     * becomes dps.
     */
    private void reportDps(MeshMessage status) {
        // Nothing is done until a mesh has been given to startConnect.
        if (mSigMeshBean == null) {
            return;
        }
        String meshId = mSigMeshBean.getMeshId();
        // Every element of a node reports as that node: clearing the low three bits turns source
        // 0x0013 into "0010".
        String nodeId = String.format("%04x", status.getSrcAddress() & 0xFFF8);
        boolean wasOnline = TuyaBlueMeshCache.getInstance().isLocalOnline(meshId, nodeId);
        TuyaSigMeshLocalOnlineManager.getInstance().setSubDeviceStatus(meshId, nodeId, true);
        // The online event goes out only when the node was not already online locally.
        if (!wasOnline) {
            MeshEventSender.sendMeshLocalOnlineStatus(meshId, Collections.singletonList(nodeId), null);
        }
        if (status instanceof GenericOnOffStatus || status instanceof VendorModelStatus) {
            // The parser gives "" when there is nothing to report, and then no update is sent.
            String dps = SigMeshDpParserFactory.getParser(null).receiveDataUpdate(meshId, status);
            if (dps != null && !dps.isEmpty()) {
                MeshEventSender.meshDpUpdate(meshId, nodeId, null, -2, dps);
            }
            return;
        }
        DeviceBean node = new TuyaCloudBlueMeshDevice(meshId).getMeshSubDevBeanByNodeId(nodeId);
        String devId = node == null ? null : node.getDevId();
        if (status instanceof VendorTimeRequestStatus) {
            // Time requests are answered even when the node has no cloud record and devId is null.
            TuyaSigMeshTimeManager.INSTANCE.syncTimeToSigMeshDevice(meshId, devId, (VendorTimeRequestStatus) status);
        } else if (status instanceof VendorDSTRequestStatus) {
            TuyaSigMeshTimeManager.INSTANCE.syncDSTTimeToSigMeshDevice(meshId, devId, (VendorDSTRequestStatus) status);
        } else if (status instanceof GroupDeviceGetStatus && devId != null) {
            // A group query answer is posted only for a node with a known device id.
            BlueMeshEventSender.postMessage(((GroupDeviceGetStatus) status).getGroupAddress(), devId);
        }
    }

    private void fail(String code, String msg) {
        // With no caller left, as after stopConnect or an earlier fail, nothing more happens, so
        // each connect reports at most one error.
        if (mCallback == null) {
            return;
        }
        stopSearch();
        mStatus = MeshClientStatusEnum.CONNECT_FAILURE;
        // The callback is cleared before it is called, so a fail reached again from inside onError
        // reports nothing.
        TuyaSigMeshConnect.ITuyaSigMeshConnectCallback callback = mCallback;
        mCallback = null;
        if (callback != null) {
            callback.onError(code, msg);
        }
    }

    public void stopConnect() {
        // The caller is let go first: the link's own close is no failure to report.
        mCallback = null;
        mStatus = MeshClientStatusEnum.IDLE;
        stopSearch();
        SearchDeviceBean node = mNode;
        mNode = null;
        if (node != null) {
            // Closes the link to the connecting or connected node; mNode is cleared first so that
            // late MTU replies are dropped.
            com.tuya.sdk.tuyamesh.blemesh.BlueMeshClient.getInstance().disconnect(node.getMacAdress());
        }
        // Cache entries exist only after ready has run, hence the check on mConnected.
        if (mSigMeshBean != null && mConnected != null) {
            TuyaBlueMeshCache.getInstance().removeTuyaSigMesh(mSigMeshBean.getMeshId());
            TuyaBlueMeshCache.getInstance().clearMeshDev(mSigMeshBean.getMeshId());
        }
        mConnected = null;
    }

    public void startSearch() {
        if (mSigMeshBean != null && mStatus != MeshClientStatusEnum.CONNECT_SUCCESS) {
            // mCallback is read before startConnect's stopConnect clears it, so the same caller
            // stays attached; after a fail it is null, and the retry reports nothing.
            startConnect(mSigMeshBean, mCallback);
        }
    }

    public void stopSearch() {
        if (mScanRequest != null) {
            TuyaBleScanner.newInstance(TuyaSdk.getApplication()).removeScanRequest(mScanRequest);
            mScanRequest = null;
        }
    }

    public MeshClientStatusEnum getStatus() {
        return mStatus;
    }

    public String getConnectMeshNodeId() {
        // The connected node's two-byte unicast address as four hex digits, or null before ready
        // has run.
        return mConnected == null ? null
                : String.format("%04x", SigMeshUtil.byte2ToInt(mConnected.getProvisionedMeshNode().getUnicastAddress()));
    }

    public String getConnectMeshMacAddress() {
        // Set from connect onward, so this is non-null while connecting as well as once connected.
        return mNode == null ? null : mNode.getMacAdress();
    }
}
