/*
 * Runs Bluetooth mesh device activation by building a local activator from the builder's settings,
 * reacting to its search callbacks and passing itself to it as the registrar. On the first start,
 * startActivator fills a table of the mesh's occupied node addresses; each start clears devMap.
 * Node ids come from a cloud service, or from a random free local address when the service reports
 * none available. Registration adds the sub-device to the cloud and stores the returned DeviceBean
 * by MAC, which onDeviceAdded later hands to the listener. logMap builds one event record that is
 * started on failType "210025" and closed as success or failure when it is tracked.
 */
package com.tuya.sdk.bluetooth;

import android.util.SparseBooleanArray;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshActivatorListener;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.builder.TuyaBlueMeshActivatorBuilder;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMesh;
import com.tuya.smart.sdk.api.bluemesh.ITuyaBlueMeshActivator;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlueMeshActivatorImpl implements ITuyaBlueMeshActivator, MeshCustomCodeRegistrar {

    public static final String TAG = "TuyaBlueMeshActivatorImpl";

    public SigMeshNodeService mMeshBusiness;
    public final ITuyaBlueMeshActivatorListener mListener;
    public TuyaBlueMeshActivatorBuilder mTuyaActivatorBuilder;
    public ActivatorListener mActivator;
    /**
     * Keys are mesh node addresses and true marks an address as taken; the field stays null until
     * startActivator or initSparseArray runs.
     */
    public SparseBooleanArray mSparseArray;

    public BlueMeshBean mBlueMeshBean;

    public final ITuyaBlueMesh mTuyaBlueMesh;
    /**
     * Keyed by the MAC exactly as SearchDeviceBean reports it, colons included;
     * registCustomCodeForFinale fills it and each startActivator clears it.
     */
    public Map<String, DeviceBean> devMap = new HashMap<>();

    /**
     * Reused for the whole run and cleared only on failType "210025", so keys from an earlier
     * attempt stay unless that case runs first.
     */
    public HashMap logMap = new HashMap();

    /**
     * mBlueMeshBean and mTuyaActivatorBuilder must be set before initLocalActivator, which reads
     * both; mLocalActivatorListener is already set because field initializers run before the
     * constructor body.
     */
    public BlueMeshActivatorImpl(TuyaBlueMeshActivatorBuilder builder) {
        this.mTuyaActivatorBuilder = builder;
        this.mBlueMeshBean = builder.getBlueMeshBean();
        this.mListener = builder.getTuyaBlueMeshActivatorListener();
        initLocalActivator();
        mMeshBusiness = new SigMeshNodeService();
        mTuyaBlueMesh = new BlueMeshClient3(mBlueMeshBean.getMeshId());
    }

    public SearchCallback mLocalActivatorListener = new SearchCallback() {
        @Override
        public void onDeviceFound(SearchDeviceBean searchDeviceBean, String failType) {
            // "20014" marks the device's mesh address as occupied so getLocalDeviceAddress will
            // not pick it; "210025" resets logMap and stamps the start time in epoch seconds.
            switch (failType) {
                case "20014":
                    mSparseArray.put(searchDeviceBean.getMeshAddress(), true);
                    break;
                case "210025":
                    logMap.clear();
                    logMap.put("type", "ble_config_bluemesh");
                    logMap.put("beginTime", String.valueOf(System.currentTimeMillis() / 1000));
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDeviceAdded(SearchDeviceBean searchDeviceBean) {
            logMap.put("result", "success");
            logMap.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
            // Uses the same event id as dealFailLog, so success and failure reach one event whose
            // result field differs.
            DeviceStatusUpdater.trackEvent("e6b5236772babeeddbe2f95e5b760eae", logMap);

            if (mListener != null) {
                // A null bean gives an empty MAC and a null DeviceBean; the lookup also returns
                // null if registration never stored that MAC.
                mListener.onSuccess(searchDeviceBean != null ? searchDeviceBean.getMacAdress() : "",
                        searchDeviceBean != null ? devMap.get(searchDeviceBean.getMacAdress()) : null);
            }
        }

        @Override
        public void onFinish() {
            if (mListener != null) {
                mListener.onFinish();
            }
            // The listener hears onFinish before the activator is stopped.
            stopActivator();
        }

        @Override
        public void onDeviceDetail(SearchDeviceBean searchDeviceBean, String failType, String msg) {
            // The failure record is tracked before the listener's onError runs.
            dealFailLog(searchDeviceBean, failType, msg);

            if (mListener != null) {
                mListener.onError(searchDeviceBean != null ? searchDeviceBean.getMacAdress() : "", failType, msg);
            }
        }
    };

    /**
     * Turns failType into a step label for the event; an unlisted code leaves the step as an empty
     * string but still records failure, endTime and the message.
     */
    private void dealFailLog(SearchDeviceBean searchDeviceBean, String failType, String msg) {
        String errorStep = "";
        switch (failType) {
            case "20019":
                errorStep = "ble_connect";
                break;
            case "20011":
                errorStep = "mesh_login";
                break;
            case "20013":
                errorStep = "mesh_auth_key_get";
                break;
            case "210026":
                errorStep = "mesh_register";
                break;
            case "210027":
                errorStep = "mesh_node_id_get";
                break;
            case "20021":
                errorStep = "mesh_timeout";
                break;
            case "20015":
                errorStep = "mesh_reset_node_id";
                break;
            case "20017":
                errorStep = "mesh_reset_network";
                break;
            case "20020":
                errorStep = "mesh_exception";
                break;
            default:
                break;
        }
        logMap.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        logMap.put("result", "failure");
        logMap.put("step", errorStep);
        logMap.put("errorMsg", msg);
        DeviceStatusUpdater.trackEvent("e6b5236772babeeddbe2f95e5b760eae", logMap);
    }

    /**
     * Wires the builder's and mesh bean's values into an ActivatorConfig, with
     * mLocalActivatorListener as the callback for every search event.
     */
    public void initLocalActivator() {
        ActivatorConfig config = new ActivatorConfig();
        config.setUuid(mTuyaActivatorBuilder.getMeshOriginName())
                .setProductId(mTuyaActivatorBuilder.getMeshOriginPassword())
                .setDeviceName(mBlueMeshBean.getName())
                .setSsid(mBlueMeshBean.getPassword())
                .setTimeoutSeconds(mTuyaActivatorBuilder.getTimeOut())
                .setDevices(mTuyaActivatorBuilder.getSearchDeviceBeans())
                .setCallback(mLocalActivatorListener);
        mActivator = MeshActivatorUtils.createLocalActivator(config);
    }


    @Override
    public void startActivator() {
        // The table is built only once, so later starts reuse it, including addresses marked
        // during earlier runs.
        if (mSparseArray == null) {
            initSparseArray(PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getMeshDeviceList(mBlueMeshBean.getMeshId()));
        }
        devMap.clear();
        // Hands this object to the activator as its registrar for node id, token and registration
        // steps.
        mActivator.onScanResult(this);
    }

    @Override
    public void stopActivator() {
        mActivator.stopActivator();
    }

    @Override
    public void registCustomCodeForFinale(final SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo, String meshId, final CompletionCallback2 callback) {
        String code = searchDeviceBean.getVersion();
        String pid = ByteUtils6.formatProductId(searchDeviceBean.getProductId());
        String id = ByteUtils6.formatNodeId(searchDeviceBean.getMeshAddress());
        L.d(TAG, "nodeId: " + id + " md5:" + authKeyInfo.getShortAuthKey());
        mTuyaBlueMesh.addSubDev(authKeyInfo.getDeviceName(), id, authKeyInfo.getShortAuthKey(), pid, code, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                L.d(TAG, "addNodeIdToCloud onSuccess");
                deviceBean.setMac(searchDeviceBean.getMacAdress().replace(":","").toLowerCase());
                devMap.put(searchDeviceBean.getMacAdress(), deviceBean);
                // Location update and registration notice both run before callback.onComplete, so
                // the activator continues only after they are issued.
                new SigMeshNodeService().gwLocationUpdate(deviceBean.getDevId());
                DeviceStatusUpdater.onDeviceRegistered(deviceBean.getDevId());
                callback.onComplete();
            }

            @Override
            public void onError(String code, String error) {
                L.d(TAG, "addNodeIdToCloud onError:" + code + "  " + error);
                // The cloud's own code is dropped and "210026" is reported instead, which
                // dealFailLog labels mesh_register.
                callback.onError("210026", error);
            }
        });
    }

    @Override
    public void registCustomCodeForFetchNodeId(final SearchDeviceBean searchDeviceBean, final ProgressErrorCallback callback) {
        // A successful response passes the cloud's address to onProgress; a failure either falls
        // back to a locally chosen address or reports "210027".
        mMeshBusiness.getMeshDeviceNodeId(mBlueMeshBean.getMeshId(), new Business.ResultListener<Integer>() {
            @Override
            public void onSuccess(BusinessResponse businessResponse, Integer address, String s) {
                onNodeIdFetched(businessResponse, address, s);
            }

            @Override
            public void onFailure(BusinessResponse businessResponse, Integer address, String s) {
                handleNodeIdFailure(businessResponse, address, s);
            }

            private void onNodeIdFetched(BusinessResponse businessResponse, Integer address, String s) {
                L.d(TAG, "meshAddress: " + searchDeviceBean.getMacAdress() + "   deviceAddress:" + address);
                callback.onProgress(address);
            }

            private void handleNodeIdFailure(BusinessResponse businessResponse, Integer address, String s) {
                // Only this error code triggers the local fallback; any other failure is reported
                // with the cloud's message.
                if ("NO_AVAILABLE_NODE_ID".equals(businessResponse.getErrorCode())) {
                    // 从本地计算 mesh address
                    int deviceAddress = getLocalDeviceAddress();
                    if (deviceAddress == -1) {
                        callback.onError("210027", "mesh address already full");
                    } else {
                        callback.onProgress(deviceAddress);
                    }
                } else {
                    callback.onError("210027", businessResponse.getErrorMsg());
                }
            }
        });
    }

    @Override
    public void registCustomCodeForFetchMeshToken(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKeyInfo, MeshTokenCallback keyStrCallback) {
    }

    /**
     * Scans addresses 1 to 254 and picks one at random from those not marked taken;
     * SparseBooleanArray.get returns false for absent keys, so any address never put counts as
     * free. Example: with 1 to 253 taken, the list is [254], nextDouble() is below 1, so the index
     * is 0 and 254 is returned. Returns -1 when all are taken. mSparseArray must already exist.
     */
    private int getLocalDeviceAddress() {
        L.e(TAG, "getLocalDeviceAddress");
        List<Integer> list = new ArrayList<>();
        for (int i = 1; i < 255; i++) {
            if (!mSparseArray.get(i)) {
                list.add(i);
            }
        }
        if (list.size() == 0) {
            return -1;
        }
        // nextDouble() is in [0, 1), so the index always falls between 0 and size - 1.
        int index = (int) (new SecureRandom().nextDouble() * list.size());
        return list.get(index);
    }

    /**
     * A null list is treated as empty, and the capacity is at least 10, which only sizes the
     * initial storage.
     */
    public void initSparseArray(List<DeviceBean> deviceBeans) {
        if (deviceBeans == null) {
            deviceBeans = new ArrayList<>();
        }
        int size = deviceBeans.size();

        if (size < 10) {
            size = 10;
        }

        mSparseArray = new SparseBooleanArray(size);

        for (DeviceBean device : deviceBeans) {
            try {
                // Each known device's node id is parsed to its address and marked taken; an id
                // that fails to parse is skipped, leaving that address free.
                mSparseArray.put(ByteUtils6.parseNodeId(device.getNodeId()), true);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
