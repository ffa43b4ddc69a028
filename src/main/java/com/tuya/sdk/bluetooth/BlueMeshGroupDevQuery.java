/*
 * Collects the device ids reported for one group over a fixed window, then hands them to the
 * callback. The constructor registers with the SDK event bus and starts a five-second timer. Each
 * matching event adds its value to a set, and when the timer fires the set is delivered as a list
 * and the object unregisters.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tuya.smart.android.blemesh.callback.ILocalQueryGroupDevCallback;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.TuyaSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BlueMeshGroupDevQuery implements BlueMeshLifecycle, KeyValueListener {
    public String groupId;
    public ILocalQueryGroupDevCallback callback;
    /**
     * A set, so a device reported more than once appears only once in the result.
     */
    public Set<String> foundDevIds;

    public BlueMeshGroupDevQuery(String groupId, ILocalQueryGroupDevCallback callback) {
        this.groupId = groupId;
        this.callback = callback;
        foundDevIds = new HashSet<>();
        TuyaSdk.getEventBus().register(this);
        startTimeout();
    }

    public static final long TIMEOUT_MS = 5000;
    public static final int MSG_TIMEOUT = 101;
    /**
     * Built without a Looper, so it runs on the looper of the thread that constructs this object.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TIMEOUT) {
                if (callback != null)
                    callback.onSuccess(new ArrayList<String>(foundDevIds));
                onDestroy();
            }
        }
    };

    private void startTimeout() {
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        TuyaSdk.getEventBus().unregister(this);
    }

    public static final String LOG_TAG = "BlueMeshCallback";

    @Override
    public void onEvent(KeyValue model) {
        L.d(LOG_TAG, "receive BlueMeshQueryGroupDevEventModel " + groupId + "  " + model.getKey() + "  " + model.getValue());
        // Events for other groups or with empty values are skipped.
        if (groupId.equals(model.getKey()) && !TextUtils.isEmpty(model.getValue()))
            foundDevIds.add(model.getValue());
    }
}
