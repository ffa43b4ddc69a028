/*
 * Shows toasts through one reusable long Toast and one reusable short Toast, each held by a
 * WeakReference. A toast is created from the application context when none exists or the old one
 * has been collected. Each call then replaces its text and shows it again. All methods synchronize
 * on the class, so the check-and-create steps do not interleave between threads.
 */
package com.tuya.sdk.panel.common.utils;

import android.content.Context;
import android.widget.Toast;

import com.tuya.smart.base.toast.ToastNougat;

import java.lang.ref.WeakReference;

public class ToastUtil {

    private static WeakReference<Toast> shortToastWeak;

    private static WeakReference<Toast> longToastWeak;

    /**
     * 显示一个长字符串
     *
     * @param context
     * @param tip
     */
    public synchronized static void showToast(Context context, int tip) {
        showToast(context, context.getString(tip));
    }

    /**
     * 显示一个长字符串
     *
     * @param context
     * @param tip
     */
    public synchronized static void showToast(Context context, String tip) {
        // Rebuild when never created or when the weak reference has been cleared; the application
        // context keeps the toast from holding an Activity.
        if (longToastWeak == null || longToastWeak.get() == null) {
            longToastWeak = new WeakReference<>(Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG));
        }
        Toast t = longToastWeak.get();
        ToastNougat.hook(t);
        t.setText(tip);
        t.show();
    }

    /**
     * 显示一个短字符串
     *
     * @param context
     * @param tip
     */
    public synchronized static void shortToast(Context context, String tip) {
        if (shortToastWeak == null || shortToastWeak.get() == null) {
            shortToastWeak = new WeakReference<>(Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT));
        }
        Toast t = shortToastWeak.get();
        ToastNougat.hook(t);
        t.setText(tip);
        t.show();

    }

    /**
     * 显示一个短字符串
     *
     * @param context
     * @param tipsId
     */
    public synchronized static void shortToast(Context context, int tipsId) {
        shortToast(context, context.getString(tipsId));
    }


    /**
     * Cancels whichever of the two toasts still exists.
     */
    public static synchronized void cancel() {
        if (shortToastWeak != null && shortToastWeak.get() != null) {
            shortToastWeak.get().cancel();
        }
        if (longToastWeak != null && longToastWeak.get() != null) {
            longToastWeak.get().cancel();
        }
    }
}
