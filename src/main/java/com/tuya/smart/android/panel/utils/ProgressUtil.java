/*
 * Shows a single modal loading dialog over an activity, kept in one static field. Each show first
 * dismisses any earlier dialog, so there is never more than one. hideLoading and setAlpha act on
 * whatever dialog that field holds.
 */
package com.tuya.smart.android.panel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;
import android.view.WindowManager;

/**
 * One loading dialog at a time over the given activity.
 */
public class ProgressUtil {
    /**
     * Static, so the dialog and the activity it belongs to stay reachable until hideLoading clears
     * this field.
     */
    private static ProgressDialog sDialog;

    public static void showLoading(Activity activity, int resId) {
        // A null activity gets an empty title, and the call below then returns without showing
        // anything.
        showLoading(activity, activity == null ? "" : activity.getString(resId));
    }

    public static void showLoading(Activity activity, String title) {
        // Runs before the activity check, so an earlier dialog is dismissed even when no new one
        // is shown.
        hideLoading();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        sDialog = new ProgressDialog(activity);
        sDialog.setMessage(title);
        // The back key cannot dismiss the dialog; only hideLoading does.
        sDialog.setCancelable(false);
        sDialog.show();
    }

    public static boolean isShowLoading() {
        return sDialog != null && sDialog.isShowing();
    }

    /**
     * Dims what lies behind the dialog by dimAmount and makes the dialog itself alpha opaque.
     */
    public static void setAlpha(float dimAmount, float alpha) {
        if (sDialog == null || sDialog.getWindow() == null) {
            return;
        }
        Window window = sDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        params.alpha = alpha;
        window.setAttributes(params);
    }

    public static void hideLoading() {
        if (sDialog != null) {
            if (sDialog.isShowing()) {
                sDialog.dismiss();
            }
            // Cleared even when the dialog was already gone, so isShowLoading then returns false.
            sDialog = null;
        }
    }
}
