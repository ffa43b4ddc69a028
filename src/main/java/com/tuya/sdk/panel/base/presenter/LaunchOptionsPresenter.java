/*
 * Builds the launch options Bundle handed to an RN panel, taken from cached device, group and home
 * data. The constructor resolves one DeviceBean according to panelType (1 device, 2 group) and
 * subscribes to the SDK event bus. getLaunchOptions then flattens that bean, its schema, dps,
 * uiConfig and panelConfig into nested Bundles under "devInfo". A page close event finishes the
 * hosting screen, and onDestroy must run to unsubscribe.
 */
package com.tuya.sdk.panel.base.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.sdk.panel.event.PageCloseEvent;
import com.tuya.sdk.panel.event.type.PageCloseEventModel;
import com.tuya.smart.R;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.android.mvp.presenter.BasePresenter;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.panel.base.utils.PanelUtils;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.Map;

/**
 * 生成启动参数
 *
 */
public class LaunchOptionsPresenter extends BasePresenter implements PageCloseEvent {

    /**
     * Must be an Activity, because onEvent casts it to Activity to finish the page.
     */
    private Context mContext;
    /**
     * Values other than 1 or 2 leave mDeviceBean null and skip every type-specific key.
     */
    private int panelType;
    private long mHomeId;
    /**
     * Null when the device is not cached, the group is not type 0, or no member is found; devInfo
     * then holds at most isAdmin.
     */
    private DeviceBean mDeviceBean;
    private String mDevId;
    private long mGroupId;
    private boolean isUniversalPanel;

    // panelType: 1 设备面板, 2 群组面板
    public LaunchOptionsPresenter(Context context, long homeId, String id, int panelType, boolean isUniversalPanel) {
        mContext = context;
        this.panelType = panelType;
        mHomeId = homeId;
        this.isUniversalPanel = isUniversalPanel;
        if (panelType == 1) {
            mDevId = id;
            mDeviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id);
        } else if (panelType == 2) {
            // Throws NumberFormatException if a group id is not numeric.
            mGroupId = Long.valueOf(id);
            GroupBean groupBean = TuyaHomeSdk.getDataInstance().getGroupBean(mGroupId);
            // Only type 0 groups get a representative member device; other groups launch without
            // device fields.
            if (groupBean != null && groupBean.getType() == 0) {
                // 尝试从子设备列表中找到一个在线的设备
                mDeviceBean = CommonUtil.getOnlineDev(groupBean.getDeviceBeans());
            }
        }
        // Pairs with the unregister in onDestroy; without it the presenter keeps receiving close
        // events.
        TuyaSdk.getEventBus().register(this);
    }

    /**
     * {
     * "devInfo": DevInfo
     * }
     *
     * @return 需要传递给RN的启动参数
     */
    public Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        // 当设备信息存在的情况下，增加devid等设备信息
        if (mDeviceBean != null) {
            // getSchemaMap, getDps and getUiConfig must be non-null, because the helpers iterate
            // them without a null check.
            bundle.putBundle("schema", schemaToBundle(mDeviceBean.getSchemaMap()));
            bundle.putBundle("dps", dpsListToBundle(mDeviceBean.getDps()));
            bundle.putLong("attribute", mDeviceBean.getAttribute());
            if (mDeviceBean.getProductBean() != null) {
                bundle.putInt("capability", mDeviceBean.getProductBean().getCapability());
            }
            bundle.putInt("ability", mDeviceBean.getAbility());
            bundle.putString("icon", mDeviceBean.getIconUrl());
            bundle.putString("devId", mDeviceBean.getDevId());
            // gwId is filled with the device's own id, the same value as devId.
            bundle.putString("gwId", mDeviceBean.getDevId());
            bundle.putString("ui", mDeviceBean.getUi());
            bundle.putString("verSw", mDeviceBean.getVerSw());
            bundle.putBoolean("isShare", mDeviceBean.getIsShare());
            bundle.putBundle("uiConfig", dpsListToBundle(mDeviceBean.getUiConfig()));
            bundle.putBoolean("isVDevice", false);
            // getUi must be non-null. The prefix before the first "_" becomes uiId, e.g. "abc_1.0"
            // gives "abc", and a value without "_" is used whole.
            String uiId = mDeviceBean.getUi().split("_")[0];
            bundle.putString("uiId", uiId);
            bundle.putString("bv", mDeviceBean.getBv());
            bundle.putString("uiPhase", mDeviceBean.getUiPhase());
            bundle.putString("productId", mDeviceBean.getProductId());
            bundle.putString("uuid", mDeviceBean.getUuid());
            bundle.putBundle("panelConfig", panelConfigToBundle(mDeviceBean.getPanelConfig()));
            // Timestamp and homeId are passed as doubles, not longs.
            bundle.putDouble("t", TimeStampManager.instance().getCurrentTimeStamp());
            bundle.putInt("appId", mContext.getResources().getInteger(R.integer.appId));
            // pcc写死为空字符
            bundle.putString("pcc", "");
            bundle.putString("nodeId", "");
            bundle.putDouble("homeId", mHomeId);
            bundle.putString("parentId", mDeviceBean.getMeshId());
            bundle.putString("name", mDeviceBean.getName());
            if (panelType == 2) {
                bundle.putString("groupId", String.valueOf(mGroupId));
                // Group panels are hard-coded online and locally online, whatever the member
                // states are.
                bundle.putBoolean("isOnline", true);
                bundle.putBoolean("isLocalOnline", true);
            } else if (panelType == 1) {
                bundle.putBoolean("isOnline", mDeviceBean.getIsOnline());
                bundle.putBoolean("isLocalOnline", mDeviceBean.getIsLocalOnline());
            }
        }
        // isAdmin is added only when the home is in the cache; otherwise the key is absent.
        HomeBean homeBean = TuyaHomeSdk.getDataInstance().getHomeBean(mHomeId);
        if (homeBean != null) {
            bundle.putBoolean("isAdmin", homeBean.isAdmin());
        }
        if (panelType == 2) {
            bundle.putString("networkType", PanelUtils.getGroupNetworkType(mContext));
        } else if (panelType == 1) {
            bundle.putString("networkType", PanelUtils.getNetworkType(mContext, mDevId));
            // isUniversalPanel is sent only for device panels.
            bundle.putBoolean("isUniversalPanel", isUniversalPanel);
        }
        Bundle launchOptions = new Bundle();
        launchOptions.putBundle("devInfo", bundle);
        return launchOptions;
    }

    private Bundle schemaToBundle(Map<String, SchemaBean> schemaMap) {
        // Each dp id key maps to a nested Bundle of that dp's schema fields.
        Bundle schemaBundle = new Bundle();
        for (Map.Entry<String, SchemaBean> set : schemaMap.entrySet()) {
            String dpId = set.getKey();
            SchemaBean schemaBean = set.getValue();
            Bundle bundle = new Bundle();
            bundle.putString("id", schemaBean.getId());
            bundle.putString("code", schemaBean.getCode());
            bundle.putString("name", schemaBean.getName());
            bundle.putString("mode", schemaBean.getMode());
            bundle.putString("type", schemaBean.getType());
            bundle.putString("iconname", schemaBean.getIconname());
            bundle.putString("schemaType", schemaBean.getSchemaType());
            // Passive is put only when non-null, since unboxing a null Boolean into putBoolean
            // would throw.
            if (null != schemaBean.getPassive()) {
                bundle.putBoolean("passive", schemaBean.getPassive());
            }
            bundle.putString("property", schemaBean.getProperty());
            schemaBundle.putBundle(dpId, bundle);
        }
        return schemaBundle;
    }

    /**
     * 转化为bundle对象，只处理String、Number、Boolean类型的值，其余忽略。
     */
    private Bundle dpsListToBundle(Map<String, Object> dpsList) {
        Bundle dpsBundle = new Bundle();
        for (Map.Entry<String, Object> set : dpsList.entrySet()) {
            String key = set.getKey();
            Object value = set.getValue();
            // Null values are skipped, so their keys are absent from the bundle.
            if (value == null) {
                continue;
            }
            if (value instanceof String) {
                dpsBundle.putString(key, (String) value);
            } else if (value instanceof Number) {
                // Integer stays int, while any other Number (Long, Float, Double) becomes a
                // double, e.g. Long 5 becomes 5.0.
                if (value instanceof Integer) {
                    dpsBundle.putInt(key, ((Integer) value).intValue());
                } else {
                    dpsBundle.putDouble(key, ((Number) value).doubleValue());
                }
            } else if (value instanceof Boolean) {
                dpsBundle.putBoolean(key, ((Boolean) value).booleanValue());
            }
        }
        return dpsBundle;
    }

    /**
     * 面板配置表（panelConfig）转为bundle，值转成JSON字符串
     */
    private Bundle panelConfigToBundle(Map<String, Object> panelConfig) {
        Bundle panelConfigBundle = new Bundle();
        // A null panelConfig yields an empty bundle rather than an exception.
        if (panelConfig != null) {
            for (Map.Entry<String, Object> set : panelConfig.entrySet()) {
                String key = set.getKey();
                Object object = set.getValue();
                // Null becomes "", and anything else is JSON-encoded, so a String "a" becomes
                // "\"a\"" and a map becomes a JSON object string.
                panelConfigBundle.putString(key, object == null ? "" : JSONObject.toJSONString(object));
            }
        }
        return panelConfigBundle;
    }

    /**
     * Any page close event finishes the Activity; the event's contents are not checked.
     */
    @Override
    public void onEvent(PageCloseEventModel pageCloseEventModel) {
        ((Activity) mContext).finish();
    }

    @Override
    public void onDestroy() {
        // Base teardown runs first, then the presenter leaves the event bus.
        super.onDestroy();
        TuyaSdk.getEventBus().unregister(this);
    }
}
