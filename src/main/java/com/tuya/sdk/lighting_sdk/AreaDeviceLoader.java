/*
 * Fetches one page of an area's devices, or the area's device summaries, from AreaApi and passes
 * results to an ITuyaResultCallback. When a device page has devices, the work moves to
 * TuyaExecutor's single thread. There, products are merged with their extended info, and products
 * and devices are handed to the device plugin. Devices are then linked to the home, and to the
 * area when areaId is non-zero, and only after that is success posted to the main thread. API
 * failures are forwarded as the response's error code and message.
 */
package com.tuya.sdk.lighting_sdk;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.home.bean.TuyaListDataBean;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.api.IHomeCacheManager;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.lighting.sdk.bean.AreaDeviceSummary;
import com.tuya.smart.lighting.sdk.bean.LightingDeviceListBean;
import com.tuya.smart.lighting.sdk.bean.ProductExtBean;
import com.tuya.smart.sdk.bean.ProductBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AreaDeviceLoader {

    public final AreaApi api;
    public final ITuyaHomePlugin homePlugin;
    public long homeId;
    public long areaId;
    /**
     * Static, so all loaders share one handler, and each constructor call replaces it with a fresh
     * main-looper handler.
     */
    public static Handler mainHandler;

    public AreaDeviceLoader(long homeId, long areaId) {
        this.homeId = homeId;
        this.areaId = areaId;
        api = new AreaApi();
        homePlugin = PluginManager.service(ITuyaHomePlugin.class);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * When the page has devices, results go through cacheDevices rather than straight to the
     * caller, so onSuccess sees devices that are already in the caches.
     */
    public void loadAreaDevices(String keywords, int pageNo, String ordeRule,
            final ITuyaResultCallback<LightingDeviceListBean> callback) {
        api.getDeviceList(this.homeId, this.areaId, keywords, pageNo, ordeRule, new Business.ResultListener<LightingDeviceListBean>() {

            @Override
            public void onFailure(BusinessResponse businessResponse, LightingDeviceListBean lightingDeviceListBean,
                    String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, LightingDeviceListBean lightingDeviceListBean,
                    String s) {
                cacheDevices(lightingDeviceListBean, callback);
            }
        });
    }

    /**
     * A null bean, a null device list or an empty list skips caching and calls onSuccess at once
     * on the calling thread, passing the bean through even when it is null. Otherwise both the
     * success and error callbacks are posted later to the main thread.
     */
    private void cacheDevices(LightingDeviceListBean lightingDeviceListBean, ITuyaResultCallback<LightingDeviceListBean> callback) {
        if (lightingDeviceListBean == null || lightingDeviceListBean.getDevices() == null || lightingDeviceListBean.getDevices().size() <= 0) {
            callback.onSuccess(lightingDeviceListBean);
            return;
        }
        TuyaExecutor.getInstance().executeSingleThread(() -> {
            HomeBean currentHomeBean = homePlugin.getHomeCache().getHome(homeId);
            // Without the home in the cache nothing is written, and the error carries an empty
            // code.
            if (currentHomeBean == null) {
                if (mainHandler != null) {
                    mainHandler.post(() -> callback.onError("", "internal error,currentHomeBean cannot be null"));
                }
                return;
            }
            // TuyaListDataBean only groups the product list, the device list and the home here;
            // its lists are read back for the plugin calls below.
            TuyaListDataBean dataModel = new TuyaListDataBean();
            //处理产品
            dataModel.setProductBeen(buildProductList(lightingDeviceListBean));
            //2 处理设备
            dataModel.setDeviceRespBeen(lightingDeviceListBean.getDevices());
            dataModel.setHomeBean(currentHomeBean);
            ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
            //5 通知插件
            if (dataModel.getProductBeen() != null && devicePlugin != null) {
                devicePlugin.getSyteNoDeviceInstance().addProductList(dataModel.getProductBeen());
            }
            //6 缓存设备
            if (dataModel.getDeviceRespBeen() != null && devicePlugin != null) {
                devicePlugin.getSyteNoDeviceInstance().addDevList(dataModel.getDeviceRespBeen());
            }
            //4 添加设备到家庭缓存中
            // Devices are linked to the home and the area once the device plugin holds them, so
            // that the cached devices carry the link.
            addDevicesToHome(lightingDeviceListBean.getDevices());
            // Posting last means the callback runs only after every cache write above has finished
            // on the executor thread.
            if (mainHandler != null) {
                mainHandler.post(() -> callback.onSuccess(lightingDeviceListBean));
            }
        });
    }

    /**
     * Each device is added to homeId, and area 0 is treated as no area. With areaId 0 devices join
     * the home only, while areaId 12 also calls addDevToArea(devId, 12) for each device. A missing
     * plugin or relation cache returns silently.
     */
    private void addDevicesToHome(List<DeviceRespBean> devices) {
        if (devices == null || devices.isEmpty()) {
            return;
        }
        ITuyaHomePlugin plugin = PluginManager.service(ITuyaHomePlugin.class);
        if (plugin == null || plugin.getRelationInstance() == null) {
            return;
        }
        IHomeCacheManager cacheManager = plugin.getRelationInstance();
        for (DeviceRespBean device : devices) {
            cacheManager.addDevToHome(homeId, device.getDevId());
            if (areaId != 0) {
                cacheManager.addDevToArea(device.getDevId(), areaId);
            }
        }
    }

    /**
     * Always returns a list, which is empty when there is no base product info. Extended info is
     * matched by the same map key and copied onto the base ProductBean in place, so the bean's own
     * productBaseInfo entries change too. Example: base {p1: A, p2: B} and ext {p1: E} give [A,
     * B]. A then carries E's schemaInfo, shortcut, sSchema and standard, and B is unchanged. Order
     * follows the map's iteration.
     */
    private List<ProductBean> buildProductList(LightingDeviceListBean bean) {
        List<ProductBean> rs = new ArrayList<>();
        if (bean == null || bean.productBaseInfo == null || bean.productBaseInfo.isEmpty()) {
            return rs;
        }
        Map<String, ProductBean> mapProducts = bean.productBaseInfo;
        Map<String, ProductExtBean> extBeanMap = bean.productExtInfo;
        for (Map.Entry<String, ProductBean> entry : mapProducts.entrySet()) {
            if (entry != null) {
                ProductBean b = entry.getValue();
                if (extBeanMap != null && !extBeanMap.isEmpty()) {
                    ProductExtBean extBean = extBeanMap.get(entry.getKey());
                    if (b != null && extBean != null) {
                        b.setSchemaInfo(extBean.schemaInfo);
                        b.setShortcut(extBean.shortcut);
                        b.setStandardSchema(extBean.sSchema);
                        b.setStandard(extBean.standard);
                    }
                }
                // Added whether or not extended info matched, and a null value is added as well.
                rs.add(b);
            }
        }
        return rs;
    }

    /**
     * Summaries pass straight through without caching, and the callback runs on whatever thread
     * the listener is called on.
     */
    public void loadAreaSummaries(final ITuyaResultCallback<List<AreaDeviceSummary>> callback) {
        api.getAreaDeviceSummary(this.homeId, this.areaId, new Business.ResultListener<ArrayList<AreaDeviceSummary>>() {
            @Override
            public void onFailure(BusinessResponse businessResponse,
                    ArrayList<AreaDeviceSummary> areaDeviceSummaries, String s) {
                callback.onError(businessResponse.getErrorCode(), businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, ArrayList<AreaDeviceSummary> areaDeviceSummaries,
                    String s) {
                callback.onSuccess(areaDeviceSummaries);
            }
        });
    }

}
