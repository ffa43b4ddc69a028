/*
 * Opens the panel screen for a single device or a group, reports progress through a load callback,
 * and also holds the listeners and cache cleanup shared by the panel screens. Both public entry
 * points first record the id to report, then post to the main thread. There they look up the
 * device, or an online member of the group, and refuse mesh types with code 1903. They then hand
 * off to gotoPanelViewController, which validates the home id and the device and runs
 * TuyaRNCheckManager's check; its gotoPanel callback reports success and starts an activity chosen
 * by group id and product category. The single shared instance keeps mDeviceId and mLoadCallback
 * across calls, so each new launch overwrites the previous one's.
 */
package com.tuya.sdk.panel.base.presenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.sdk.panel.base.activity.WifiDevicePanelActivity;
import com.tuya.sdk.panel.base.activity.WifiGroupPanelActivity;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.sdk.panel.common.utils.StorageUtil;
import com.tuya.sdk.panel.download.check.IconfontUpdateModel;
import com.tuya.sdk.panel.download.check.OnRNCheckListener;
import com.tuya.sdk.panel.download.check.TuyaRNCheckManager;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.sdk.panel.common.utils.FileUtil;
import com.tuya.smart.android.panel.TuyaPanelSDK;
import com.tuya.smart.android.panel.api.ITuyaOpenUrlListener;
import com.tuya.smart.android.panel.api.ITuyaPanel;
import com.tuya.smart.android.panel.api.ITuyaPanelLoadCallback;
import com.tuya.smart.android.panel.api.ITuyaPressedRightMenuListener;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦设备面板实体
 */

public class TuyaPanel implements ITuyaPanel {

    /**
     * Group id passed for device launches; gotoPanelActivity sends any group id not above 0, this
     * -1 included, down the device route.
     */
    private static final long DEFAULT_GROUP = -1;

    /**
     * The id that the callbacks report: the device's, or for a group launch the group's.
     */
    private String mDeviceId;

    private static TuyaPanel mInstance;
    /**
     * Bound to the main looper, so the posted lookups and the callbacks they fire run on the UI
     * thread; onDestroy empties its queue.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by each launch, read by gotoPanelActivity for its late refusals, exposed through
     * getTuyaPanelLoadCallback and cleared by onDestroy.
     */
    private ITuyaPanelLoadCallback mLoadCallback;
    private IconfontUpdateModel mIconfontUpdateModel;
    private ITuyaPressedRightMenuListener mPressedRightMenuListener;
    private ITuyaOpenUrlListener mOpenUrlListener;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the fields above.
     */
    public static TuyaPanel getInstance() {
        if (mInstance == null) {
            mInstance = new TuyaPanel();
        }
        return mInstance;
    }

    /**
     * On first use this creates the model; on later calls it runs onDestroy on the existing model
     * and returns it for reuse.
     */
    private IconfontUpdateModel getIconfontUpdateModel() {
        if (mIconfontUpdateModel == null) {
            mIconfontUpdateModel = new IconfontUpdateModel(TuyaPanelSDK.getApplication());
        } else {
            mIconfontUpdateModel.onDestroy();
        }
        return mIconfontUpdateModel;
    }

    @Override
    public void gotoPanelViewControllerWithDevice(final Activity activity,
                                                  final long homeId,
                                                  final String devId,
                                                  final ITuyaPanelLoadCallback loadListener) {
        // Set before posting so the error reports in gotoPanelViewController carry this id.
        mDeviceId = devId;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceBean devBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
                // onStart fires before any check, so a refused or missing device still gets
                // onStart followed by onError.
                loadListener.onStart(devId);
                // A null devBean is not refused here; gotoPanelViewController reports it with
                // 1906.
                if (devBean != null && devBean.isBleMesh()) {
                    loadListener.onError(devId, 1903, "Device type is not supported");
                } else {
                    gotoPanelViewController(activity, homeId, devBean, DEFAULT_GROUP, loadListener);
                }
            }
        });

    }

    @Override
    public void gotoPanelViewControllerWithGroup(final Activity activity,
                                                 final long homeId,
                                                 final long groupId,
                                                 final ITuyaPanelLoadCallback loadListener) {
        // A group launch reports the group id, as its mesh refusal below does.
        mDeviceId = String.valueOf(groupId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(groupId);
                // Unlike the device path, no onStart is sent for a group.
                if (groupBean != null && !TextUtils.isEmpty(groupBean.getMeshId())) {
                    loadListener.onError(String.valueOf(groupId), 1903, "Device type is not supported");
                    return;
                }

                DeviceBean devBean = null;
                if (groupBean != null) {
                    List<DeviceBean> deviceBeans = groupBean.getDeviceBeans();
                    // The member device chosen here is the one the panel is checked and opened
                    // with; if groupBean is null, devBean stays null and the launch ends with
                    // 1906.
                    devBean = CommonUtil.getOnlineDev(deviceBeans);
                }
                gotoPanelViewController(activity, homeId, devBean, groupId, loadListener);
            }
        });

    }

    private void gotoPanelViewController(final Activity activity,
                                         final long homeId,
                                         final DeviceBean devBean,
                                         final long groupId,
                                         final ITuyaPanelLoadCallback loadCallback) {
        // Stored before the checks, so getTuyaPanelLoadCallback returns this callback even when a
        // check below fails.
        mLoadCallback = loadCallback;

        // The home id is checked first, so a launch with home 0 and no device reports only 1905.
        if (homeId == 0) {
            if (loadCallback != null) {
                loadCallback.onError(mDeviceId, 1905, "home id is null");
            }
            return;
        }

        if (devBean == null) {
            if (loadCallback != null) {
                loadCallback.onError(mDeviceId, 1906, "The device info is null");
            }
            return;
        }

        // Starts an iconfont version fetch on the model; nothing here waits for or reads its
        // result.
        getIconfontUpdateModel().getIconfontVersion();

        TuyaRNCheckManager.getInstance().check(devBean,
                groupId,
                loadCallback,
                new OnRNCheckListener() {
                    @Override
                    public void gotoPanel(String uiPath) {
                        if (loadCallback != null) {
                            // Success is reported before the activity is started, and it carries
                            // mDeviceId, which is the group id for a group launch.
                            loadCallback.onSuccess(mDeviceId);
                        }

                        // The device id comes from devBean, which for a group launch is the chosen
                        // member device rather than the group.
                        gotoPanelActivity(activity, homeId, devBean.getDevId(), groupId, uiPath);
                    }
                });
    }

    private void gotoPanelActivity(final Activity activity, final long homeId, final String deviceId, final long groupId, String uiPath) {
        Intent intent;
        // The bean is fetched again at launch time, and the mesh refusal is repeated against it.
        if (groupId > 0L) {
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(groupId);
            if (groupBean != null && !TextUtils.isEmpty(groupBean.getMeshId())) {
                mLoadCallback.onError(mDeviceId, 1903, "Device type is not supported");
                return;
            }
            intent = new Intent(activity, WifiGroupPanelActivity.class);
            intent.putExtra("extra_group_id", groupId);
            // The group's device that the panel was checked with (its schema is the group's).
            intent.putExtra("devId", deviceId);
        } else {
            DeviceBean deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(deviceId);
            if (deviceBean != null && deviceBean.isBleMesh()) {
                mLoadCallback.onError(mDeviceId, 1903, "Device type is not supported");
                return;
            }
            // Category "sp" goes to an implicit intent built from a URI that carries devId, with
            // needCamera set; every other category opens WifiDevicePanelActivity.
            if (deviceBean != null && "sp".equals(deviceBean.getProductBean().getCategory())) {
                intent = new Intent();
                String url = "tuya://camera:8888/TYRCTCameraActivity?devId=" + deviceId;
                intent.setData(Uri.parse(url));
                intent.putExtra("devId", deviceId);
                intent.putExtra("needCamera", true);
            } else {
                intent = new Intent(activity, WifiDevicePanelActivity.class);
                intent.putExtra("devId", deviceId);
            }
        }
        // These three extras are added on every route that reaches startActivity.
        intent.putExtra("home_id", homeId);
        intent.putExtra("uiPath", uiPath);
        intent.putExtra("isUniversalPanel", false);
        activity.startActivity(intent);
    }

    /**
     * 右上角按钮点击回调
     */
    @Override
    public void setPressedRightMenuListener(ITuyaPressedRightMenuListener listener) {
        mPressedRightMenuListener = listener;
    }

    public ITuyaPressedRightMenuListener getPressedRightMenuListener() {
        return mPressedRightMenuListener;
    }

    /**
     * 设置跳转监听
     */
    @Override
    public void setOpenUrlListener(ITuyaOpenUrlListener listener) {
        mOpenUrlListener = listener;
    }

    @Override
    public ITuyaPanelLoadCallback getTuyaPanelLoadCallback() {
        return mLoadCallback;
    }

    /**
     * 获取跳转 通知listener
     */
    public ITuyaOpenUrlListener getOpenUrlListener() {
        return mOpenUrlListener;
    }


    /**
     * 清理面板的缓存文件
     */
    @Override
    public void clearPanelCache() {
        // The directories from getCacheDir are deleted inside a task handed to TuyaExecutor
        // through excutorDiscardPolicy, not in the calling code itself.
        TuyaExecutor.getInstance().excutorDiscardPolicy(new Runnable() {
            @Override
            public void run() {
                List<String> cachePathList = getCacheDir();
                for (String path : cachePathList) {
                    File cacheFile = new File(path);
                    FileUtil.delete(cacheFile);
                }
            }
        });
    }

    public List<String> getCacheDir() {
        // Builds a new list on each call holding three paths: the rn and i18n subdirectories of
        // the cache directory and the deletable cache directory.
        List<String> mCacheDirList = new ArrayList<>();
        mCacheDirList.add(StorageUtil.getTuyaCacheDirectory() + "/rn");
        mCacheDirList.add(StorageUtil.getTuyaCacheDirectory() + "/i18n");
        mCacheDirList.add(StorageUtil.getTuyaDeletableCacheDirectory());
        return mCacheDirList;
    }

    @Override
    public void onDestroy() {
        if (mIconfontUpdateModel != null) {
            // The model is stopped but the field is kept, so a later launch reuses it through
            // getIconfontUpdateModel.
            mIconfontUpdateModel.onDestroy();
        }

        if (mHandler != null) {
            // A null token removes every pending post, so a launch that was posted but has not yet
            // run sends no callback at all.
            mHandler.removeCallbacksAndMessages(null);
        }

        TuyaRNCheckManager.getInstance().onDestroy();

        mLoadCallback = null;
        mOpenUrlListener = null;
        mPressedRightMenuListener = null;
    }
}
