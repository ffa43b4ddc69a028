/* Stand-in for RxAndroid 2.1.1, served as an AAR whose classes this build does not put on its class path: only the member that this project calls. */
package io.reactivex.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

public final class AndroidSchedulers {
    private static final Scheduler MAIN_THREAD = Schedulers.from(new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    });

    private AndroidSchedulers() {
    }

    /**
     * Runs work on the main thread.
     */
    public static Scheduler mainThread() {
        return MAIN_THREAD;
    }
}
