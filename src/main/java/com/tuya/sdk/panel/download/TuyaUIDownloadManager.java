/*
 * Process-wide coordinator for panel UI package downloads. Public startDownloader calls resolve a
 * device, either directly by id or as a representative member of a group, split its ui string into
 * id and version, and build a TuyaUIDownloader keyed by the UI directory name. The manager
 * registers itself as that downloader's listener and relays error, success and progress to the
 * caller's listener stored under the same key. A new request for a key already in progress
 * destroys the old downloader first, and onDestroy stops everything and drops the singleton.
 */
package com.tuya.sdk.panel.download;

import android.text.TextUtils;

import com.tuya.sdk.panel.common.utils.TYRCTFileUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TuyaUIDownloadManager implements TuyaUIDownloader.IUIDownloaderListener {
    private static final String TAG = "TuyaUIDownloadManager";

    /**
     * volatile, so a thread that reads the reference sees the fully built instance.
     */
    private static volatile TuyaUIDownloadManager ourInstance;

    /**
     * Both maps are keyed by Builder.getUIDirName(). Two requests with the same UI id, version and
     * (for RN type) app RN version therefore share one entry, and the later request replaces the
     * earlier one.
     */
    private HashMap<String, TuyaUIDownloader> mManagerHashMap = new HashMap<>();
    private HashMap<String, OnPanelDownloadListener> mListenerHashMap = new HashMap<>();


    /**
     * Creates the shared instance lazily. After onDestroy sets it to null, the next call creates a
     * new manager.
     */
    public static TuyaUIDownloadManager getInstance() {
        if (ourInstance == null) {
            synchronized (TuyaUIDownloadManager.class) {
                ourInstance = new TuyaUIDownloadManager();
            }
        }
        return ourInstance;
    }

    private TuyaUIDownloadManager() {
    }

    /**
     * Returns the first non-null device that is online. When none is online it returns the last
     * non-null device, and it returns null for an empty list or a list of only nulls. For example,
     * [offline A, null, offline B] gives B, and [offline A, online C, offline D] gives C.
     */
    private static DeviceBean getOnlineDev(List<DeviceBean> devList){
        DeviceBean onClickDev = null;
        for (DeviceBean dev : devList) {
            if (dev == null) continue;
            if (dev.getIsOnline()){
                onClickDev = dev;
                break;
            }else {
                onClickDev = dev;
            }
        }
        return onClickDev;
    }

    /**
     * A positive groupId routes through the group's devices, while zero or a negative value uses
     * devId. The device path passes -1 as the group id, which later marks the request as a device
     * request.
     */
    public void startDownloader(String devId, long groupId, OnPanelDownloadListener listener){
        if (groupId > 0){
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(groupId);
            if(groupBean != null) {
                // getOnlineDev returns null for a group without devices.
                DeviceBean devBean = getOnlineDev(groupBean.getDeviceBeans());
                if (devBean != null) {
                    startDownloader(devBean, groupId, listener);
                }
            }
        }else {
            DeviceBean devBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
            if(devBean != null) {
                startDownloader(devBean, -1, listener);
            }
        }
    }

    /**
     * Group-only variant with no devId fallback. Nothing starts, and no callback fires, when the
     * group or a usable member device is missing.
     */
    public void startDownloader(long groupId, OnPanelDownloadListener listener) {
        GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(groupId);
        if (groupBean != null){
            DeviceBean devBean = getOnlineDev(groupBean.getDeviceBeans());
            if (devBean != null) {
                startDownloader(devBean, groupId, listener);
            }
        }
    }

    /**
     * ui is split on "_": "abc_12" gives uiId "abc" and uiVersion "12", and any parts after the
     * second are ignored. An empty ui or a null product bean starts nothing and fires no callback.
     */
    public void startDownloader(DeviceBean devBean, long groupId, OnPanelDownloadListener listener) {
        String ui = devBean.getUi();
        String uiType = devBean.getUiType();
        String uiPhase = devBean.getUiPhase();

        if (!TextUtils.isEmpty(ui)) {
            String[] uiInfo = ui.split("_");
            String uiId = uiInfo[0];
            String uiVersion = uiInfo[1];
            ProductBean productBean = devBean.getProductBean();
            if (productBean != null) {
                startDownloader(devBean.getDevId(), groupId, uiId, uiVersion, productBean.getUiInfo().getAppRnVersion(),
                        uiType, uiPhase, listener);
            }
        }
    }

    private void startDownloader(String devId, long groupId, String uiId, String uiVersion, String appRNVersion,
                                 String type, String uiPhase, OnPanelDownloadListener listener){
        TuyaUIDownloadManager.UIDownloaderBean uiDownloaderBean;
        // Any groupId other than -1 tags the request as a group request, so device requests must
        // pass -1, not 0.
        if (groupId != -1){
            uiDownloaderBean = new TuyaUIDownloadManager.UIDownloaderBean(groupId, -1);
        }else {
            uiDownloaderBean = new TuyaUIDownloadManager.UIDownloaderBean(devId, -1);
        }
        TuyaUIDownloader.Builder builder = new TuyaUIDownloader.Builder();
        builder.setTag(uiDownloaderBean)
                .setUiType(type)
                .setUiPhase(uiPhase)
                .setAppRNVersion(appRNVersion)
                .setUiId(uiId)
                .setUiVersion(uiVersion)
                .setDevId(devId)
                .setGroupId(groupId);
        // Goes through getInstance rather than this. The two are the same object unless onDestroy
        // has cleared the singleton, in which case a new manager takes the request.
        TuyaUIDownloadManager.getInstance().startDownloader(builder, listener);
    }

    private void startDownloader(TuyaUIDownloader.Builder builder, OnPanelDownloadListener listener) {
        // An existing downloader under the same directory name is destroyed before it is replaced.
        // Its mDestroy flag then suppresses its later callbacks, and the put below overwrites the
        // old listener.
        TuyaUIDownloader tuyaUIDownloader = mManagerHashMap.get(builder.getUIDirName());
        if (tuyaUIDownloader != null) {
            L.d(TAG, "startDownloader failure");
            tuyaUIDownloader.onDestroy();
        }
        TuyaUIDownloader uiDownloader = builder.build();
        // The listener is set before startDownload, so the first callback already reaches this
        // manager.
        uiDownloader.setListener(this);
        mManagerHashMap.put(builder.getUIDirName(), uiDownloader);
        mListenerHashMap.put(builder.getUIDirName(), listener);
        uiDownloader.startDownload();
    }

    /**
     * Destroys every active downloader and then clears both maps. Any later callbacks from those
     * downloaders are dropped by their own mDestroy check.
     */
    public void onDestroy() {
        Iterator<Map.Entry<String,TuyaUIDownloader>> iterator = mManagerHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,TuyaUIDownloader> next = iterator.next();
            TuyaUIDownloader value = next.getValue();
            value.onDestroy();
        }
        mManagerHashMap.clear();
        mListenerHashMap.clear();
        // Locks on the class while clearing the instance; a later getInstance builds a fresh manager.
        synchronized (TuyaUIDownloadManager.class) {
            ourInstance = null;
        }
    }

    @Override
    public void onError(TuyaUIDownloader.Builder builder, String error, String errorMsg) {
        // Only the downloader entry is removed here; the listener entry stays until a later
        // request for the same key overwrites it.
        mManagerHashMap.remove(builder.getUIDirName());
        OnPanelDownloadListener listener = mListenerHashMap.get(builder.getUIDirName());
        if (listener != null){
            listener.onError(builder.getDevId(), builder.getGroupId(), error, errorMsg);
        }
    }

    @Override
    public void onSuccess(TuyaUIDownloader.Builder builder) {
        mManagerHashMap.remove(builder.getUIDirName());
        OnPanelDownloadListener listener = mListenerHashMap.get(builder.getUIDirName());
        // The path handed to the listener is computed by generateRNFileDirName from uiId,
        // uiVersion and appRNVersion.
        String uiPath = TYRCTFileUtil.generateRNFileDirName(builder.getUiId(),
                builder.getUiVersion(),
                builder.getAppRNVersion());
        if (listener != null){
            listener.onSuccess(builder.getDevId(), builder.getGroupId(), uiPath);
        }
    }

    @Override
    public void onProgress(TuyaUIDownloader.Builder builder, int progress) {
        UIDownloaderBean tag = (UIDownloaderBean) builder.getTag();
        OnPanelDownloadListener listener = mListenerHashMap.get(builder.getUIDirName());
        if (listener != null) {
            listener.onProgress(builder.getDevId(), builder.getGroupId(), progress);
        }
    }

    /**
     * Tag attached to each Builder that records whether the request was for a device or a group.
     * Both constructors the manager calls receive -1 as from.
     */
    public static class UIDownloaderBean {
        public static final int TYPE_DEV = 1;
        public static final int TYPE_GROUP = 2;

        private int from;
        private String devId;
        /**
         * A boxed Long, so it stays null for device tags.
         */
        private Long groupId;
        private int type;

        public UIDownloaderBean(String devId, int from) {
            this.devId = devId;
            this.type = TYPE_DEV;
            this.from = from;
        }

        public UIDownloaderBean(Long groupId, int from) {
            this.groupId = groupId;
            this.from = from;
            this.type = TYPE_GROUP;
        }

        /**
         * Leaves type at 0, which is neither TYPE_DEV nor TYPE_GROUP, and leaves both ids null.
         */
        public UIDownloaderBean(int from) {
            this.from = from;
        }

        public int getFrom() {
            return from;
        }

        public String getDevId() {
            return devId;
        }

        public Long getGroupId() {
            return groupId;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Each callback carries the builder's device id and group id. The group id is -1 for device
     * requests, and for group requests the device id is that of the member chosen by getOnlineDev.
     */
    public interface OnPanelDownloadListener{
        void onError(String devId, long groupId, String error, String errorMsg);
        void onSuccess(String devId, long groupId, String uiPath);
        void onProgress(String devId, long groupId, int progress);
    }
}
