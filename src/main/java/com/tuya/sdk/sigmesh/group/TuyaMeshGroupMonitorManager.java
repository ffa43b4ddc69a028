/*
 * Watches group-change MQTT messages for one group id and forwards them to an IGroupListener. The
 * constructor registers this instance with the device plugin for MQ_37_GroupChangedBean messages,
 * and onDestroy unregisters it the same way. onResult filters by type, then onMqtt37 turns mode 0
 * into onGroupRemoved and mode 2 into onGroupInfoUpdate when the id matches.
 */
package com.tuya.sdk.sigmesh.group;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.IDeviceMqttProtocolListener;
import com.tuya.smart.interior.device.confusebean.MQ_37_GroupChangedBean;
import com.tuya.smart.sdk.api.IGroupListener;

/**
 * group listener
 *
 */
public class TuyaMeshGroupMonitorManager implements IDeviceMqttProtocolListener {

    private final long mGroupId;
    private final IGroupListener mIGroupListener;


    public TuyaMeshGroupMonitorManager(long groupId, IGroupListener iGroupListener) {
        // A null listener is rejected up front, so the later listener null checks in onMqtt37
        // always pass.
        if (iGroupListener == null) {
            throw new IllegalArgumentException();
        }
        mGroupId = groupId;
        ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        // Without the plugin service nothing is registered, and this instance receives no
        // messages.
        if (iTuyaDevicePlugin != null) {
            iTuyaDevicePlugin.getSyteNoDeviceInstance().registerDeviceMqttListener(MQ_37_GroupChangedBean.class, this);
        }
        mIGroupListener = iGroupListener;
    }


    public void onDestroy() {
        ITuyaDevicePlugin iTuyaDevicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (iTuyaDevicePlugin != null) {
            iTuyaDevicePlugin.getSyteNoDeviceInstance().unRegisterDeviceMqttListener(MQ_37_GroupChangedBean.class, this);
        }
    }


    private void onMqtt37(MQ_37_GroupChangedBean data) {
        // Modes other than 0 and 2 fall through with no callback.
        if (data.getMode() == 0) {//group is deleted
            if (mIGroupListener != null && data.getGroupId() == mGroupId) {
                mIGroupListener.onGroupRemoved(data.getGroupId());
            }
        } else if (data.getMode() == 2) { // The group is not deleted but has been updated
            if (mIGroupListener != null && data.getGroupId() == mGroupId) {
                mIGroupListener.onGroupInfoUpdate(mGroupId);
            }
        }
    }


    @Override
    public void onResult(Object o) {
        // Objects of any other type are ignored.
        if (o instanceof MQ_37_GroupChangedBean) {
            onMqtt37((MQ_37_GroupChangedBean) o);
        }
    }
}
