/*
 * Adds Bluetooth mesh sub-devices by pairing them with a local activator and registering each one
 * in the cloud. startActivator first builds a table of mesh addresses already in use, then starts
 * the local activator with this object as its proxy. The activator calls back through the proxy
 * methods to get a node id and to register the device. It also reports progress and results
 * through mLocalActivatorListener, which forwards them to the caller's listener. logMap is shared
 * across these callbacks: it is reset at one step message and filled in at success or failure
 * before being sent as a log event.
 */
package com.tuya.sdk.bluemesh.mesh.model;

import android.util.SparseBooleanArray;

import com.tuya.sdk.bluemesh.interior.TuyaCloudBlueMeshDevice;
import com.tuya.sdk.bluemesh.local.TuyaMeshLocalSdk;
import com.tuya.sdk.bluemesh.local.activator.IBlueMeshLocalActivatorListener;
import com.tuya.sdk.bluemesh.local.activator.ITuyaLocalActivator;
import com.tuya.sdk.bluetooth.AuthKeyUUIDParser;
import com.tuya.sdk.bluemesh.local.builder.MeshLocalConfigBuilder;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFetchMeshTokenCallback;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFetchNodeIdCallback;
import com.tuya.sdk.bluemesh.local.proxy.CustomCodeForFinaleCallback;
import com.tuya.sdk.bluemesh.local.proxy.MeshActivatorProxy;
import com.tuya.sdk.bluemesh.mesh.business.MeshBusiness;
import com.tuya.sdk.bluemesh.mesh.utils.ByteUtils;
import com.tuya.sdk.bluemesh.mesh.utils.MeshLogServiceUtil;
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

public class TuyaBlueMeshActivatorImpl implements ITuyaBlueMeshActivator, MeshActivatorProxy {
    private static final String TAG = "TuyaBlueMeshActivatorImpl";
    protected final ITuyaBlueMeshActivatorListener mListener;
    protected final ITuyaBlueMesh mTuyaBlueMesh;
    protected BlueMeshBean mBlueMeshBean;
    protected TuyaBlueMeshActivatorBuilder mTuyaActivatorBuilder;
    protected ITuyaLocalActivator mActivator;
    /**
     * Maps mesh address to true when that address is taken; it is filled from the cloud device
     * list and from step messages during pairing.
     */
    protected SparseBooleanArray mSparseArray;
    protected MeshBusiness mMeshBusiness;
    /**
     * Registered DeviceBean keyed by the searched device's MAC exactly as reported, so onSuccess
     * can look it up with the same key.
     */
    protected Map<String, DeviceBean> devMap = new HashMap<>();

    public TuyaBlueMeshActivatorImpl(TuyaBlueMeshActivatorBuilder tuyaActivatorBuilder) {
        this.mTuyaActivatorBuilder = tuyaActivatorBuilder;
        // mBlueMeshBean must be set before initLocalActivator, which reads its name and password.
        this.mBlueMeshBean = mTuyaActivatorBuilder.getBlueMeshBean();
        mListener = tuyaActivatorBuilder.getTuyaBlueMeshActivatorListener();
        // mLocalActivatorListener is a field initializer, so it is already non-null when the
        // constructor body passes it into the local config here.
        initLocalActivator();
        mMeshBusiness = new MeshBusiness();
        mTuyaBlueMesh = new TuyaCloudBlueMeshDevice(mBlueMeshBean.getMeshId());
    }

    protected void initLocalActivator() {
        MeshLocalConfigBuilder localConfigBuilder = new MeshLocalConfigBuilder()
                .setOriginMeshName(mTuyaActivatorBuilder.getMeshOriginName())
                .setOriginMeshPassword(mTuyaActivatorBuilder.getMeshOriginPassword())
                .setTargetMeshName(mBlueMeshBean.getName())
                .setTargetMeshPassword(mBlueMeshBean.getPassword())
                .setTimeOut(mTuyaActivatorBuilder.getTimeOut())
                .setSearchDeviceBeans(mTuyaActivatorBuilder.getSearchDeviceBeans())
                .setListener(mLocalActivatorListener);
        mActivator = TuyaMeshLocalSdk.newTuyaLocalSubActivator(localConfigBuilder);
    }

    @Override
    public void startActivator() {
        // The used-address table is built only once per instance; later runs reuse it, along with
        // any addresses marked during earlier runs.
        if (mSparseArray == null) {
            List<DeviceBean> mMeshSubDevList = PluginManager.service(ITuyaDevicePlugin.class).getDataInstance().getMeshDeviceList(mBlueMeshBean.getMeshId());
            initSparseArray(mMeshSubDevList);
        }
        // Cleared on each run so that a device registered in an earlier run is not returned to the
        // listener.
        devMap.clear();
        mActivator.startActivator(this);
    }

    @Override
    public void stopActivator() {
        mActivator.stopActivator();
    }

    HashMap logMap = new HashMap<>();
    IBlueMeshLocalActivatorListener mLocalActivatorListener = new IBlueMeshLocalActivatorListener() {
        @Override
        public void onStepMessage(SearchDeviceBean searchDeviceBean, String step) {
            switch (step) {
                case "20014":
                    // Step "20014" marks this device's address as taken, so the local fallback in
                    // getLocalDeviceAddress will not hand it out again.
                    mSparseArray.put(searchDeviceBean.getMeshAddress(), true);
                    break;
                case "210025":
                    // Step "210025" starts a fresh log record; beginTime is in whole seconds since
                    // the epoch.
                    logMap.clear();
                    logMap.put("type", "ble_config_bluemesh");
                    logMap.put("beginTime", String.valueOf(System.currentTimeMillis() / 1000));
                default:
                    break;
            }
        }

        @Override
        public void onSuccess(SearchDeviceBean searchDeviceBean) {
            logMap.put("result", "success");
            logMap.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
            MeshLogServiceUtil.event("e6b5236772babeeddbe2f95e5b760eae", logMap);
            if (mListener != null) {
                // With no search bean, the listener gets an empty MAC and a null device; otherwise
                // it gets the bean that registCustomCodeForFinale stored for that MAC.
                mListener.onSuccess(searchDeviceBean != null ? searchDeviceBean.getMacAdress() : "",
                        searchDeviceBean != null ? devMap.get(searchDeviceBean.getMacAdress()) : null);
            }
        }

        @Override
        public void onError(SearchDeviceBean searchDeviceBean, String errorCode, String message) {
            dealFailLog(searchDeviceBean, errorCode, message);
            if (mListener != null) {
                mListener.onError(searchDeviceBean != null ? searchDeviceBean.getMacAdress() : "", errorCode, message);
            }
        }

        @Override
        public void onFinish() {
            if (mListener != null) {
                mListener.onFinish();
            }
            // The caller's listener is told first, and then the local activator is stopped.
            stopActivator();
        }
    };


    /**
     * Turns a failure into a log event that continues the record started at step "210025". The
     * error code is mapped to a step label, and an unknown code leaves the step empty.
     */
    private void dealFailLog(SearchDeviceBean searchDeviceBean, String errorCode, String message) {
        String step = "";
        switch (errorCode) {
            case "20015":
                step = "mesh_reset_node_id";
                break;
            case "20017":
                step = "mesh_reset_network";
                break;
            case "20011":
                step = "mesh_login";
                break;
            case "20013":
                step = "mesh_auth_key_get";
                break;
            case "210027":
                step = "mesh_node_id_get";
                break;
            case "20021":
                step = "mesh_timeout";
                break;
            case "20020":
                step = "mesh_exception";
                break;
            case "210026":
                step = "mesh_register";
                break;
            case "20019":
                step = "ble_connect";
                break;
        }
        logMap.put("endTime", String.valueOf(System.currentTimeMillis() / 1000));
        logMap.put("result", "failure");
        logMap.put("step", step);
        logMap.put("errorMsg", message);
        MeshLogServiceUtil.event("e6b5236772babeeddbe2f95e5b760eae", logMap);

    }

    @Override
    public void registCustomCodeForFinale(SearchDeviceBean searchDeviceBean, AuthKeyUUIDParser.AuthKeyInfo authKey, String customCode, CustomCodeForFinaleCallback callback) {
        String ver = searchDeviceBean.getVersion();
        String productId = ByteUtils.byteToAsciiString(searchDeviceBean.getProductId());
        // The node id is the mesh address written as hex.
        String nodeId1 = ByteUtils.intToHex(searchDeviceBean.getMeshAddress());
        L.d(TAG, "nodeId: " + nodeId1 + " md5:" + authKey.getShortAuthKey());
        // Registers the device in the cloud under its auth-key name, short auth key, product id
        // read as ASCII text, and version.
        mTuyaBlueMesh.addSubDev(authKey.getDeviceName(), nodeId1, authKey.getShortAuthKey(), productId, ver, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                L.d(TAG, "addNodeIdToCloud onSuccess");
                // The registered device keeps the mac it was found at (lower case, no colons).
                deviceBean.setMac(searchDeviceBean.getMacAdress().replace(":", "").toLowerCase());
                // Stored under the unmodified MAC, which is the key onSuccess uses to read it
                // back.
                devMap.put(searchDeviceBean.getMacAdress(), deviceBean);
                new MeshBusiness().gwLocationUpdate(deviceBean.getDevId());
                MeshLogServiceUtil.activateEvent(deviceBean.getDevId());
                // The activator continues only after the location update and activation event have
                // been issued.
                callback.onComplete();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                L.d(TAG, "addNodeIdToCloud onError:" + errorCode + "  " + errorMsg);
                // Any cloud failure is reported as "210026", which dealFailLog logs as
                // "mesh_register".
                callback.onError("210026", errorMsg);
            }
        });
    }

    @Override
    public void registCustomCodeForFetchNodeId(SearchDeviceBean searchDeviceBean, CustomCodeForFetchNodeIdCallback callback) {
        // Asks the cloud for a free node id in this mesh and passes it to the activator through
        // the callback.
        mMeshBusiness.getMeshDeviceNodeId(mBlueMeshBean.getMeshId(), new Business.ResultListener<Integer>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Integer integer, String s) {
                // Only the "NO_AVAILABLE_NODE_ID" answer falls back to a locally chosen address;
                // any other failure ends with error "210027" and the cloud message.
                if ("NO_AVAILABLE_NODE_ID".equals(businessResponse.getErrorCode())) {
                    int localNodeId = getLocalDeviceAddress();
                    // A return of -1 means addresses 1 through 254 are all marked as used.
                    if (localNodeId == -1) {
                        callback.onError("210027", "mesh address already full");
                    } else {
                        callback.notifyCompleteNodeId(localNodeId);
                    }
                } else {
                    callback.onError("210027", businessResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Integer integer, String s) {
                L.d(TAG, "meshAddress: " + searchDeviceBean.getMacAdress() + "   deviceAddress:" + integer);
                callback.notifyCompleteNodeId(integer);
            }
        });
    }

    @Override
    public void registCustomCodeForFetchMeshToken(SearchDeviceBean deviceBean, AuthKeyUUIDParser.AuthKeyInfo authKey, CustomCodeForFetchMeshTokenCallback cb) {

    }


    /**
     * @return 从 1~254 中未被占用的Mesh地址里随机选取一个，全部被占用时返回 -1
     */
    private int getLocalDeviceAddress() {
        L.e(TAG, "getLocalDeviceAddress");
        List<Integer> temp = new ArrayList<>();
        // Address 0 and addresses 255 and above are never offered.
        for (int i = 1; i < 255; i++) {
            if (!mSparseArray.get(i)) {
                temp.add(i);
            }
        }
        if (temp.size() == 0)
            return -1;
        // nextDouble is in [0, 1), so the product truncates to a valid index. For example, with 3
        // free addresses, 0.7 * 3 = 2.1 selects index 2.
        return temp.get((int) (new SecureRandom().nextDouble() * temp.size()));

    }

    public void initSparseArray(List<DeviceBean> mMeshSubDevList) {
        int size;
        if (mMeshSubDevList == null) {
            mMeshSubDevList = new ArrayList<>();
        }
        size = mMeshSubDevList.size();
        // The initial capacity is at least 10; for example, 4 devices gives 10 and 25 devices
        // gives 25.
        mSparseArray = new SparseBooleanArray(size < 10 ? 10 : size);
        for (DeviceBean devBean : mMeshSubDevList) {
            try {
                // Node ids are stored as hex text; an id that throws NumberFormatException is
                // skipped and does not mark its address.
                mSparseArray.put(ByteUtils.hexToInt(devBean.getNodeId()), true);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

}
