package com.tuya.smart.lighting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.lighting.sdk.bean.TransferResultSummary;
import com.tuya.smart.lighting.sdk.impl.DefaultDeviceTransferListener;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.stubs.cloud.CloudServer;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK against the cloud stand-in, and waits for the answers of the lighting calls.
 */
public final class LightingCloud {
    private LightingCloud() {
    }

    public static CloudServer start() throws Exception {
        CloudServer cloud = CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TuyaSdk.init(app, "key", "secret", "android", "5.0", cloud);
        return cloud;
    }

    /** Runs the main looper until the answer has come. */
    public static void await(Answer<?> answer) throws InterruptedException {
        // Limit of 10 s, so a callback that never comes fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!answer.done) {
            if (System.currentTimeMillis() > deadline) {
                fail("no answer");
            }
            // Callbacks posted to the paused Robolectric main looper run only when it is idled, so
            // it is idled on each 10 ms round.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What a callback heard: a result, or an error code. */
    public static class Answer<T> extends DefaultDeviceTransferListener implements ITuyaResultCallback<T>, IResultCallback,
            ITuyaHomeResultCallback {
        /**
         * volatile because a callback may set it on a thread other than the one waiting in await.
         */
        public volatile boolean done;
        public T result;
        public TransferResultSummary summary;
        /** The first and second arguments of onError: code and message, or for a transfer listener message and code. */
        public String errorCode;
        public String errorMessage;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(HomeBean home) {
            // Unchecked cast: an Answer used as a home callback must have T = HomeBean.
            onSuccess((T) home);
        }

        @Override
        public void onError(String code, String message) {
            // A null code becomes "" so that errorCode is non-null whenever onError was called.
            // Tests read a null errorCode as "no error".
            errorCode = code == null ? "" : code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void handleResult(TransferResultSummary summary) {
            // A transfer ends here rather than in onSuccess, so summary stays null when the
            // transfer fails.
            this.summary = summary;
            done = true;
        }

        public Answer<T> await() throws InterruptedException {
            LightingCloud.await(this);
            return this;
        }
    }
}
