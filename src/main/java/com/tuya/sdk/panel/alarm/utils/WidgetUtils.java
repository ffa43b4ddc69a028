/*
 * Puts one string and one theme image into an empty-list view, and returns quietly if the view or
 * its text view is absent.
 */
package com.tuya.sdk.panel.alarm.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import com.tuya.smart.R;

/**
 * Fills an empty-list view: its image from the theme attribute, its text from the caller.
 */
public class WidgetUtils {
    public static void checkNoneContentLayout(Context context, View view, int iconAttr, String text) {
        if (view == null) {
            return;
        }
        TextView textView = view.findViewById(R.id.none_content_text);
        if (textView == null) {
            return;
        }
        textView.setText(text);
        TypedArray array = context.obtainStyledAttributes(new int[]{iconAttr});
        // 0 means the attribute did not resolve to a resource, so the existing drawable is kept.
        // The array is recycled first, as TypedArray requires.
        int icon = array.getResourceId(0, 0);
        array.recycle();
        if (icon != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        }
    }
}
