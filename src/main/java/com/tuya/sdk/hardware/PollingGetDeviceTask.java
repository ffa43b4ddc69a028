/*
 * Queries devices by token every 2 seconds and reports the outcome to the MessageDispatcher key
 * held in taskKey. poll returns true to keep the PollingThread loop running and false to end it.
 * An expired token posts event 1001 and stops. An online first device is fetched from the device
 * plugin's cache and posted as 1002, and polling then stops. An offline first device posts 1012
 * with its id, and polling continues.
 */
package com.tuya.sdk.hardware;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.business.BusinessResult;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.config.bean.ConfigDevResp;
import com.tuya.smart.interior.device.bean.GwDevResp;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PollingGetDeviceTask extends PollingThread {

    public static final String TAG = "activator_PollingGetDevice";
    public static final int POLL_INTERVAL_MS = 2000;
    public static final String EXPIRE_ERROR_CODE = "EXPIRE";

    public final ActivatorApi deviceApi = new ActivatorApi();
    public final String taskKey;
    public final String token;

    public PollingGetDeviceTask(String token, String taskKey) {
        // Tokens of 10 or more characters are cut to the characters at indexes 2 through 9, e.g.
        // "AB12345678XY" becomes "12345678"; shorter or null tokens are kept whole.
        if (token != null && token.length() >= 10) {
            token = token.substring(2, 10);
        }
        this.token = token;
        this.taskKey = taskKey;
    }

    @Override
    public boolean poll() {
        L.d(TAG, "task.");

        BusinessResult business = deviceApi.queryDevicesByToken(token);

        if (business == null || business.getBizResponse() == null || business.getBizResponse().getSuccess() == null) {
            // A missing result, response or success flag is treated as transient, so polling
            // continues.
            return true;
        }

        if (!business.getBizResponse().getSuccess() && EXPIRE_ERROR_CODE.equals(business.getBizResponse().getErrorCode())) {
            L.d(TAG, "EXPIRE.");
            MessageDispatcher.getInstance().sendMessage(taskKey, new MessageDispatcher.MessageEvent(1001));
            return false;
        }

        if (!business.getBizResponse().getSuccess()) {
            L.d(TAG, "getDevsByToken2 error erroCode:" + business.getBizResponse().getErrorCode() + ", errorMsg:" + business.getBizResponse().getErrorMsg());
            return true;
        }

        L.d(TAG, "getDevsByToken2 success.");
        ConfigDevResp resp = (ConfigDevResp) business.getBizResult();
        List<GwDevResp> devsResp = resp.getSuccessDevices();
        if (devsResp == null || devsResp.size() == 0) {
            return true;
        }

        // Only the first successful device is examined; any others in the list are ignored.
        if (devsResp.get(0).isOnline) {
            final ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
            if (plugin == null) {
                L.d(TAG, "devicePlugin is null");
                return true;
            }
            // The latch turns the asynchronous cache lookup into a blocking wait on this polling
            // thread; onSuccess and onError both count down, so the wait ends either way.
            final CountDownLatch latch = new CountDownLatch(1);
            final List<DeviceBean> infos = new ArrayList<>();
            plugin.newTuyaDeviceDataCacheManager().getDevice(devsResp.get(0).getId(), new ITuyaDataCallback<DeviceBean>() {

                @Override
                public void onSuccess(DeviceBean info) {
                    infos.add(info);
                    latch.countDown();
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    L.d(TAG, "cacheManager getDevice onError errorCode:" + errorCode + ", errorMessage:" + errorMessage);
                    latch.countDown();
                }
            });

            try {
                // If neither callback arrives within 30 seconds, the poll returns true and is
                // retried.
                if (!latch.await(30, TimeUnit.SECONDS)) {
                    return true;
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and control falls through to the infos check
                // below.
                e.printStackTrace();
            }

            if (infos.size() > 0) {
                MessageDispatcher.getInstance().sendMessage(taskKey, new MessageDispatcher.MessageEvent(1002, infos.get(0)));
            } else {
                // An empty list, from a lookup error or an interrupted wait, means the next poll
                // tries again.
                return true;
            }
        } else {
            // An offline device posts 1012 on every poll until it comes online or the task is
            // cancelled.
            MessageDispatcher.getInstance().sendMessage(taskKey, new MessageDispatcher.MessageEvent(1012, devsResp.get(0).getId()));
            return true;
        }

        return false;
    }

    @Override
    public long getIntervalMillis() {
        return POLL_INTERVAL_MS;
    }
}
