/*
 * Runs Bluetooth LE scans for mesh devices through one scanner made from the context. Each start
 * method resets the shared search fields and builds a ScanRequest with a duration, this object as
 * the response and an anonymous filter, then registers it with the scanner. A filter that accepts
 * an advertisement leaves a SearchDeviceBean in scanLeBean.parseObject, and onDeviceFounded passes
 * that bean to the callback unless stopSearch has set stopped. The scanner's stop and cancel
 * events go to onSearchFinished and onSearchCanceled. Only the newest request and callback are
 * kept in fields, so stopSearch removes the most recently stored request.
 */
package com.tuya.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.ITuyaBleScanner;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanFilter;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.sdk.sigmesh.bean.ScanRecord;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the scanner's LeScanResponse, so scan start, found, stop and cancel events all arrive on
 * this object.
 */
public class BlueMeshSearcher implements LeScanResponse {


    public static final String TAG = "BlueMeshSearch";
    public ITuyaBleScanner bleScanner;
    public static final int MODE_UUID = 0x00;
    public static final int MODE_NAME_MAC = 0x01;
    public static final int MODE_MESH_ADDRESS = 0x02;
    /**
     * MODE_MAC has the same value as MODE_NAME_MAC, so searchMode cannot tell the two apart.
     */
    public static final int MODE_MAC = 0x01;


    public String meshName;
    public String macAddress;
    /**
     * The value -1 means the mesh-address search and matchDevice skip the address check and
     * compare only the mesh name.
     */
    public int targetMeshAddress = -1;
    public int searchMode;//0 蓝牙名字或uuid -- 1 meshName 和 macAddress  --  2 meshaddress
    /**
     * Service UUIDs that an advertisement must all carry in a UUID search. Every start method
     * clears the list, and only startSearchByUuids fills it.
     */
    public List<ParcelUuid> serviceUuids = new ArrayList<>();
    /**
     * stopSearch sets this and each start method clears it. While it is true, found devices are
     * dropped before they reach the callback.
     */
    public boolean stopped;
    public ScanRequest scanRequest;
    public BlueMeshSearchCallback callback;

    /**
     * The scanner is created once here and reused by every search this object starts.
     */
    public BlueMeshSearcher(Context context) {
        bleScanner = TuyaBleScanner.newInstance(context);
    }

    /**
     * 按网络名称和mac地址搜索
     */
    public void startSearchByNameAndMac(String name, long duration, String macAddress, BlueMeshSearchCallback callback) {
        this.stopped = false;
        this.meshName = name;
        this.macAddress = macAddress;
        this.searchMode = MODE_NAME_MAC;
        serviceUuids.clear();

        ScanRequest.Builder builder = new ScanRequest.Builder();
        builder.setDuration(duration).setType(FilterTypeEnum.ADD)
                .setResponse(this).setScanFilter(new ScanFilter() {
            @Override
            public boolean filter(ScanLeBean scanLeBean) {
                // Every advertisement the scanner offers is logged here, before any parsing or
                // matching.
                MeshLogger.logInfo(TAG, "filter: scanLeBean = " + scanLeBean.address + ", name = " + scanLeBean.name);

                // The parser returns null for advertisements it cannot read, and those devices are
                // rejected.
                SearchDeviceBean bean = SearchBeanParser.parseSearchDevice(scanLeBean.device, scanLeBean.scanRecord, scanLeBean.rssi);
                if (bean == null) {
                    return false;
                }
                // The bean is attached before the match test, so advertisements that parse but do
                // not match still carry it.
                scanLeBean.parseObject = bean;
                // The filter reads meshName and macAddress from the outer fields when it runs, not
                // when it is built. A later start call that changes them also changes what this
                // filter accepts.
                return TextUtils.equals(meshName, bean.getMeshName())
                        && TextUtils.equals(BlueMeshSearcher.this.macAddress, bean.getMacAdress());
            }

            @Override
            public boolean filterOnly(ScanLeBean scanLeBean) {
                return false;
            }
        });
        this.callback = callback;

        scanRequest = builder.build();
        bleScanner.addScanRequest(scanRequest);
    }

    /**
     * 指定mesh address  ,
     *
     * @param targetMeshAddress 目标mesh address
     */
    public void startSearchByMeshAddress(String meshName, final int targetMeshAddress, long duration, BlueMeshSearchCallback callback) {
        this.stopped = false;
        this.meshName = meshName;
        this.targetMeshAddress = targetMeshAddress;
        serviceUuids.clear();
        // The filter reads the targetMeshAddress field, not the final parameter, so the field
        // assignment above is what the filter uses.
        this.searchMode = MODE_MESH_ADDRESS;

        ScanRequest.Builder builder = new ScanRequest.Builder();
        builder.setDuration(duration).setType(FilterTypeEnum.ADD)
                .setResponse(this)
                .setTag("searchDeviceConnected")
                .setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean scanLeBean) {
                        SearchDeviceBean bean = SearchBeanParser.parseSearchDevice(scanLeBean.device, scanLeBean.scanRecord, scanLeBean.rssi);
                        // Here parseObject is assigned before the null check, so a rejected
                        // advertisement can leave null in it.
                        scanLeBean.parseObject = bean;
                        if (bean == null) {
                            return false;
                        }

                        // With a target of -1 only the name is compared. For example, a target of
                        // 5 and a bean address of 7 are rejected, while a target of -1 accepts
                        // either address if the mesh names match.
                        if (BlueMeshSearcher.this.targetMeshAddress != -1) {
                            if (bean.getMeshAddress() != BlueMeshSearcher.this.targetMeshAddress) {
                                return false;
                            }
                        }
                        return TextUtils.equals(BlueMeshSearcher.this.meshName, bean.getMeshName());
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean scanLeBean) {
                        return false;
                    }
                });
        this.callback = callback;

        scanRequest = builder.build();
        bleScanner.addScanRequest(scanRequest);
    }



    /**
     * 搜索周围的sig mesh 设备 ，过滤条件是：服务uuid
     */
    public void startSearchByUuids(UUID[] uuids, long duration, BlueMeshSearchCallback callback) {
        this.stopped = false;
        searchMode = MODE_UUID;
        serviceUuids.clear();
        // A null or empty array logs and returns before any request is built. No scan starts, no
        // callback is stored, and scanRequest still holds the previous request.
        if (uuids == null || uuids.length == 0) {
            MeshLogger.logDebug(TAG, "serviceUUIDs is empty");
            return;
        }
        if (uuids != null) {
            for (UUID uuid : uuids) {
                serviceUuids.add(new ParcelUuid(uuid));
            }
        }

        ScanRequest.Builder builder = new ScanRequest.Builder();
        builder.setDuration(duration).setType(FilterTypeEnum.ADD)
                .setResponse(this)
                .setTag("searchDeviceUnConnect uuid")
                .setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean scanLeBean) {
                        if (scanLeBean.device != null) {
                            ScanRecord record = ScanRecord.parseFromBytes(scanLeBean.scanRecord);
                            // containsAll means the advertisement must list every requested UUID,
                            // and extra ones are allowed. Requesting {A} matches an advertisement
                            // listing {A, B}, but requesting {A, B} does not match one listing
                            // only {A}.
                            if (record != null && record.getServiceUuids() != null && record.getServiceUuids().containsAll(serviceUuids)) {
                                MeshLogger.logError(TAG, "found name:" + scanLeBean.device.getAddress());

                                // Service data is looked up only for the first requested UUID, in
                                // the order the caller gave them.
                                byte[] serviceData = record.getServiceData(serviceUuids.get(0));
                                // The cast on the next line requires createSigMeshBean to return a
                                // SigMeshSearchDeviceBean; any other type throws
                                // ClassCastException inside the filter.
                                SearchDeviceBean bean = SigMeshSearchUtils.createSigMeshBean(scanLeBean.device, scanLeBean.scanRecord, serviceData, scanLeBean.rssi);
                                ((SigMeshSearchDeviceBean) bean).setScanRecordBean(record);
                                scanLeBean.parseObject = bean;
                                return true;
                            }
                            return false;
                        }
                        return false;
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean scanLeBean) {
                        return false;
                    }
                });
        this.callback = callback;

        scanRequest = builder.build();
        bleScanner.addScanRequest(scanRequest);
    }

    /**
     * 搜索周围的mesh 设备 ，过滤条件是：网络名称
     */
    public void startSearchByName(String name, long duration, BlueMeshSearchCallback callback) {
        this.stopped = false;
        // A name search also uses MODE_UUID. matchDevice tells the two apart by whether meshName
        // is empty.
        searchMode = MODE_UUID;
        this.meshName = name;
        serviceUuids.clear();

        ScanRequest.Builder builder = new ScanRequest.Builder();
        builder.setDuration(duration).setType(FilterTypeEnum.ADD)
                .setResponse(this)
                .setTag("searchDeviceUnConnect")
                .setScanFilter(new ScanFilter() {
                    @Override
                    public boolean filter(ScanLeBean scanLeBean) {
                        SearchDeviceBean bean = SearchBeanParser.parseSearchDevice(scanLeBean.device, scanLeBean.scanRecord, scanLeBean.rssi);
                        if (bean == null) {
                            return false;
                        }
                        // A device is accepted if its mesh name equals the requested name or the
                        // shared OUT_OF_MESH_NAME constant.
                        boolean meshMatch = TextUtils.equals(meshName, bean.getMeshName())
                                || TextUtils.equals(MeshConstants.OUT_OF_MESH_NAME, bean.getMeshName());
                        if (meshMatch) {
                            // Unlike the name-and-MAC filter, this one attaches the bean only to
                            // devices that match.
                            scanLeBean.parseObject = bean;
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean filterOnly(ScanLeBean scanLeBean) {
                        return false;
                    }
                });
        this.callback = callback;

        scanRequest = builder.build();
        bleScanner.addScanRequest(scanRequest);
    }

    public void startSearch(String name, UUID[] serviceUUIDs, long timeout, BlueMeshSearchCallback callback) {
        // A non-empty name always wins and serviceUUIDs is ignored. A null or empty name falls
        // back to the UUID search.
        if (!TextUtils.isEmpty(name)) {
            startSearchByName(name, timeout, callback);
        } else {
            startSearchByUuids(serviceUUIDs, timeout, callback);
        }
    }

    /**
     * Applies the same per-mode tests as the filters to a bean that has already been parsed. In
     * UUID mode it also attaches the parsed scan record to SigMesh beans.
     */
    private boolean matchDevice(SearchDeviceBean bean) {

        // startSearchByUuids does not clear meshName, so after an earlier name search this branch
        // still takes the name path.
        if (searchMode == MODE_UUID) {
            //按网络名称搜索
            if (!TextUtils.isEmpty(meshName)) {
                return TextUtils.equals(meshName, bean.getMeshName()) || (TextUtils.equals(MeshConstants.OUT_OF_MESH_NAME, bean.getMeshName()));
            } else {
                // 服务uuid 搜索。
                BluetoothDevice device = bean.getDevice();
                // A bean without a device falls through to the final return false.
                if (device != null) {
                    MeshLogger.logError(TAG, "name:" + device.getName());

                    ScanRecord record = ScanRecord.parseFromBytes(bean.getScanRecord());
                    if (record != null && record.getServiceUuids() != null && record.getServiceUuids().containsAll(serviceUuids)) {
                        if (bean instanceof SigMeshSearchDeviceBean) {
                            ((SigMeshSearchDeviceBean) bean).setScanRecordBean(record);
                        }
                        return true;
                    }
                    return false;
                }
            }

        } else if (searchMode == MODE_NAME_MAC) {
            return TextUtils.equals(meshName, bean.getMeshName()) && TextUtils.equals(macAddress, bean.getMacAdress());
        } else if (searchMode == MODE_MESH_ADDRESS) {
            // A non-matching address skips the name test and also ends at return false.
            if (targetMeshAddress == -1 || bean.getMeshAddress() == targetMeshAddress) {
                return TextUtils.equals(meshName, bean.getMeshName());
            }
        }
        return false;
    }


    @Override
    public void onScanStart() {

    }

    @Override
    public synchronized void onDeviceFounded(ScanLeBean scanLeBean) {
        if (stopped) {
            return;
        }
        if (callback != null) {
            // The bean is the one that the accepting filter stored in parseObject.
            callback.onDeviceFound((SearchDeviceBean) scanLeBean.parseObject);
        }
    }

    @Override
    public void onScanStop() {
        // Unlike onDeviceFounded, this does not check stopped, so a stop after stopSearch still
        // reaches onSearchFinished.
        MeshLogger.logError(TAG, "onSearchStopped");

        if (callback != null) {
            callback.onSearchFinished();
        }
    }

    public void stopSearch() {
        MeshLogger.logError(TAG, "stopSearch");

        // The guard removes the request only once, however many times this is called, until a
        // start method clears stopped.
        if (!stopped) {
            stopped = true;
            bleScanner.removeScanRequest(scanRequest);
        }
    }

    @Override
    public void onScanCancel() {
        // Cancel events also ignore stopped and go straight to the stored callback.
        MeshLogger.logError(TAG, "onSearchCanceled");

        if (callback != null) {
            callback.onSearchCanceled();
        }
    }
}
