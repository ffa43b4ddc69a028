/*
 * Builds and shows dialogs: an edit dialog with confirm and cancel buttons, plus helpers that fit
 * a caller's dialog to the bottom or top of the screen. showEditDialog inflates its layout into a
 * themed Dialog, stores it in the static mDialog and shows it. Button clicks go to a
 * ConfirmAndCancelWithEditTextListener, and neither button closes the dialog, so callers close it
 * with cancelDialog. customBottomDialog sets gravity and full screen width and shows the dialog,
 * but only for a live Activity. customTopDialog only configures the dialog and leaves showing it
 * to the caller.
 */
package com.tuya.sdk.panel.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tuya.smart.R;

public class NewDialogUtil {

    /**
     * Holds the dialog last built by showEditDialog; being static, it tracks one edit dialog at a
     * time across callers.
     */
    public static Dialog mDialog;

    /**
     * 取消dialog
     */
    public static void cancelDialog() {
        // The null check makes repeated calls do nothing; clearing the field drops the reference
        // once the dialog is cancelled.
        if (mDialog != null) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    public interface ConfirmListener {

        void confirm();
    }

    /**
     * Prefills the input and passes an empty title, so the layout's default title stays.
     */
    public static void showEditDialog(final Context context, String editString
            , final ConfirmAndCancelWithEditTextListener confirmAndCancelListener) {
        showEditDialog(context, editString, "", confirmAndCancelListener);
    }

    /**
     * Shows an empty input under the given title.
     */
    public static void showEditDialogWithTilte(final Context context
            , String title, final ConfirmAndCancelWithEditTextListener confirmAndCancelListener) {
        showEditDialog(context, "", title, confirmAndCancelListener);
    }

    public static void showEditDialog(final Context context, String editString, String title
            , final ConfirmAndCancelWithEditTextListener confirmAndCancelListener) {
        mDialog = new Dialog(context, R.style.Theme_CustomDialog_Animation);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout1 = inflater.inflate(R.layout.dialog_with_edit_layout, null);
        mDialog.setContentView(layout1);
        final EditText editText = (EditText) layout1.findViewById(R.id.et_message);
        // When prefilled, the cursor goes after the last character, e.g. after the 5th for
        // "abcde".
        if (!TextUtils.isEmpty(editString)) {
            editText.setText(editString);
            editText.setSelection(editString.length());
        }
        TextView titleTextView = (TextView) layout1.findViewById(R.id.title);
        // An empty title leaves the title from the layout in place.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }
        TextView confirmTV = (TextView) layout1.findViewById(R.id.confirm);
        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = editText.getEditableText().toString();
                // Empty input shows a toast and skips the listener; the input is not trimmed, so "
                // " still reaches confirm.
                if (TextUtils.isEmpty(input)) {
                    ToastUtil.showToast(context, R.string.cannot_input_empty_string);
                } else {
                    if (confirmAndCancelListener != null) {
                        confirmAndCancelListener.confirm(input);
                    }
                }
            }
        });
        TextView cancelTV = (TextView) layout1.findViewById(R.id.cancel);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmAndCancelListener != null) {
                    confirmAndCancelListener.cancel();
                }
            }
        });
        mDialog.show();
    }

    public interface ConfirmAndCancelListener {
        void confirm();

        void cancel();
    }

    public interface ConfirmAndCancelWithEditTextListener {
        void confirm(String editText);

        void cancel();
    }

    /**
     * Makes a dialog span the screen width with the given gravity, cancelable by back or outside
     * touch, then shows it.
     */
    public static void customBottomDialog(Dialog customDialog, View dialogView,Context context) {
        android.view.WindowManager.LayoutParams localLayoutParams = customDialog.getWindow().getAttributes();
        localLayoutParams.gravity = 83;
        customDialog.onWindowAttributesChanged(localLayoutParams);
        // Setting the minimum width to the screen width stretches the content across the full
        // display.
        int screenWidth = getDisplayMetrics(context).widthPixels;
        dialogView.setMinimumWidth(screenWidth);
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setContentView(dialogView);
        // The dialog is shown only for an Activity that is not finishing; any other context leaves
        // it configured but hidden.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                customDialog.show();
            }
        }
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        if (context == null) {
            return null;
        }
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Pins the dialog to the top, full width, wrap-content height, with no decor padding; it never
     * calls show().
     */
    public static void customTopDialog(Dialog customDialog, View dialogView, Activity context) {
        Window win = customDialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.TOP;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setContentView(dialogView);
    }
}
