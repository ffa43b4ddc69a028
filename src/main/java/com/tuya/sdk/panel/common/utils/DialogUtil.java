/*
 * Builds the panel's dialogs from AlertDialog and reports each user choice to a callback passed
 * in. customDialog only builds a dialog, and the three simple wrappers pick its buttons,
 * cancelability, and when to show it. The list, input and single-choice dialogs each wire their
 * own views and show themselves at once.
 */
package com.tuya.sdk.panel.common.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The panel's plain dialogs, built on the framework's AlertDialog.
 */
public class DialogUtil {

    /**
     * Callback for simpleInputDialog: OK hands over the edit box's text, and Cancel reports only
     * the dialog.
     */
    public interface SimpleInputDialogInterface {
        void onPositive(DialogInterface dialog, String output);

        void onNegative(DialogInterface dialog);
    }

    /**
     * Callback for singleChoiceDialog: OK hands over the selected index.
     */
    public interface SingleChoiceDialogInterface {
        void onPositive(DialogInterface dialog, int which);

        void onNegative(DialogInterface dialog);
    }

    /**
     * A dialog with an optional title and message and up to three buttons (one is left out when its
     * text is null); every button reports to the listener. The caller shows it.
     */
    public static Dialog customDialog(Context context, String title, String message, String positiveText,
                                      String negativeText, String neutralText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Title and message are skipped when null or empty. Buttons are skipped only when their
        // text is null, so an empty string still adds a blank button.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (positiveText != null) {
            // All three buttons share one listener, which tells them apart by its which argument
            // (DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
            builder.setPositiveButton(positiveText, listener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, listener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, listener);
        }
        return builder.create();
    }

    public static void simpleConfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // Uses the framework's OK and Cancel texts, with no neutral button.
        customDialog(context, title, message, context.getString(android.R.string.ok),
                context.getString(android.R.string.cancel), null, listener).show();
    }

    public static void simpleTipDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        Dialog dialog = customDialog(context, null, message, context.getString(android.R.string.ok), null, null, listener);
        // Back and outside taps cannot close it, so OK is the only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void simpleSmartDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        // Same as simpleTipDialog but left cancelable, so back or an outside tap closes it without
        // calling the listener.
        customDialog(context, null, message, context.getString(android.R.string.ok), null, null, listener).show();
    }

    /**
     * A titled list of items; a tap reports the item's position and closes the dialog.
     */
    public static void listSelectDialog(Context context, String title, String[] items, final AdapterView.OnItemClickListener listener) {
        ListView listView = new ListView(context);
        // Each item shows through simple_list_item_1.
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
        final Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(listView).create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The dialog closes before the caller's listener runs. The caller can therefore
                // open another dialog from the callback without this one staying on top.
                dialog.dismiss();
                // The listener must be non-null, or the first tap throws.
                listener.onItemClick(parent, view, position, id);
            }
        });
        dialog.show();
    }

    /**
     * An edit box holding the given text (the hint shows when empty); OK hands its text over.
     */
    public static void simpleInputDialog(Context context, String title, String hint, String text, boolean cancelable,
                                         final SimpleInputDialogInterface listener) {
        final EditText editText = new EditText(context);
        editText.setHint(hint);
        // A non-empty text hides the hint until the user clears it.
        editText.setText(text);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so it holds the user's edits.
                        // AlertDialog closes itself after a button click.
                        listener.onPositive(dialog, editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative(dialog);
                    }
                })
                .create();
        // When the dialog is cancelable, closing it with back or an outside tap calls neither
        // onPositive nor onNegative.
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /**
     * One choice among the items, the checked one first selected; OK reports the choice.
     */
    public static void singleChoiceDialog(Context context, String title, String[] items, int checkedItem,
                                          final SingleChoiceDialogInterface listener) {
        // A one-element array lets the anonymous item listener store the choice. It starts at
        // checkedItem, so OK without a tap reports the preset item, or -1 if checkedItem was -1.
        final int[] which = {checkedItem};
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // A tap only records the item; the dialog stays open until a button is
                        // pressed.
                        which[0] = item;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Reports the last item tapped, not necessarily one confirmed in any other
                        // way.
                        listener.onPositive(dialog, which[0]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        listener.onNegative(dialog);
                    }
                })
                .show();
    }
}
