/*
 * Runs one provisioning exchange in which sendConfirm writes a confirmation to the device through
 * ProvisioningConfirmAction and the device answers with a notification. The caller must route
 * notifications to the listener from getNotifyListener. That listener picks out messages whose
 * second byte is 5, stores their payload on the device's unprovisioned node and then reports
 * success. A failed write is reported through onFail instead. The device bean is state shared by
 * both paths, so sendConfirm must run before the answer is handled.
 */
package com.tuya.sdk.sigmesh.provisioner;

import com.tuya.sdk.sigmesh.action.ProvisioningConfirmAction;
import com.tuya.sdk.sigmesh.listener.SigMeshNotifyListener;
import com.tuya.sdk.tuyamesh.blemesh.action.BlueMeshAction;
import com.tuya.smart.android.blemesh.bean.SearchDeviceBean;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;

import java.nio.ByteBuffer;

/**
 * 启动确认状态
 */
public class ProvisioningConfirmState {
    private IProvisoningConfirmCallback mCallback;
    protected SigMeshSearchDeviceBean mCurrentSeachBean;

    private SigMeshNotifyListener mNotifyListener = new SigMeshNotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            // Notifications with any other second byte are ignored and leave the callback silent.
            if (data[1] == 5) {
                parseProvisioneeConfirmation(data);
                // Success is reported only after the payload is stored, so the callback can read
                // it from the node.
                mCallback.onSuccess(mCurrentSeachBean);
            }
        }
    };

    public ProvisioningConfirmState(IProvisoningConfirmCallback callback) {
        mCallback = callback;
    }

    /**
     * 发送确认数据
     */
    public void sendConfirm(SearchDeviceBean searchDeviceBean) {
        // The bean must be a SigMeshSearchDeviceBean or the cast throws ClassCastException; it is
        // kept so the listener can store the reply on the same device.
        mCurrentSeachBean = (SigMeshSearchDeviceBean) searchDeviceBean;
        ProvisioningConfirmAction confirmAction = new ProvisioningConfirmAction(mCurrentSeachBean.getMacAdress(), new BlueMeshAction.IAction() {
            // A completed write is not reported, because success waits for the device's
            // notification.
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String code, String error) {
                if (mCallback != null) {
                    // Failures use code 21008 and append the action's own code to the message,
                    // while its error text is dropped.
                    mCallback.onFail(searchDeviceBean, "21008", "send confirm fail " + code);
                }

            }
        });
        // Sends with the node and capabilities already held by the bean, passing an empty string
        // as the third argument.
        confirmAction.confirm(mCurrentSeachBean.getUnprovisionedMeshNode(), mCurrentSeachBean.getCapabilities(), "");
    }

    /**
     * @return 获取通知监听器
     */
    public SigMeshNotifyListener getNotifyListener() {
        return mNotifyListener;
    }

    /**
     * @param provisioneeConfirmation 解析返回数据
     */
    private void parseProvisioneeConfirmation(byte[] provisioneeConfirmation) {
        // Drops the two leading bytes, so a 19-byte notification gives a 17-byte buffer filled
        // from indices 2 to 18.
        ByteBuffer buffer = ByteBuffer.allocate(provisioneeConfirmation.length - 2);
        buffer.put(provisioneeConfirmation, 2, buffer.limit());
        // array() returns the whole backing array, which here is exactly the payload.
        mCurrentSeachBean.getUnprovisionedMeshNode().setProvisioneeConfirmation(buffer.array());
    }
}
