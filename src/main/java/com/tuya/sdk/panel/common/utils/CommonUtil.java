package com.tuya.sdk.panel.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import com.tuya.smart.R;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;
import java.util.Locale;

public class CommonUtil {
    /**
     * Sunday first, so index i matches character i of a loops string.
     */
    private static final int[] WEEK_DAYS = {R.string.sunday, R.string.monday, R.string.tuesday,
            R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};

    /**
     * The first online device of the list; if none is online, the last one; null for none.
     */
    public static DeviceBean getOnlineDev(List<DeviceBean> devList) {
        DeviceBean chosen = null;
        if (devList == null) {
            return null;
        }
        // Null entries are skipped, and chosen holds the last non-null entry, which is returned
        // when none is online; an empty or all-null list gives null.
        for (DeviceBean dev : devList) {
            if (dev == null) {
                continue;
            }
            chosen = dev;
            if (dev.getIsOnline()) {
                break;
            }
        }
        return chosen;
    }

    /**
     * Uses the default locale, unlike formatTimer.
     */
    public static String formatString(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * An hour or minute in two digits.
     */
    public static String formatTimer(int value) {
        // Locale.US keeps the digits ASCII: 7 gives "07" and 123 stays "123".
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * The days of a loops string ("1000001", Sunday first), by name.
     */
    public static String getRepeatString(Context context, String loops) {
        StringBuilder days = new StringBuilder();
        // Characters past the seventh are ignored, and anything but '1' counts as off; a null
        // loops string throws.
        for (int i = 0; i < loops.length() && i < WEEK_DAYS.length; i++) {
            if (loops.charAt(i) == '1') {
                if (days.length() > 0) {
                    days.append(' ');
                }
                days.append(context.getString(WEEK_DAYS[i]));
            }
        }
        return days.toString();
    }

    public static boolean isTimeMode12Hour(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    /**
     * Paints the status bar in the given colour ("#RRGGBB"), with dark icons when asked.
     */
    public static void initSystemBarColor(Activity activity, String color, boolean darkIcons) {
        // setStatusBarColor exists only from Lollipop; a colour Color.parseColor cannot read
        // throws.
        if (activity == null || TextUtils.isEmpty(color) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        activity.getWindow().setStatusBarColor(Color.parseColor(color));
        // The light-status-bar flag exists from M; it is cleared when darkIcons is false, so the
        // call also undoes an earlier true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = darkIcons ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    /**
     * The country of the SIM, else of the locale, upper case; the default when neither is known.
     */
    public static String getCountryCode(Context context, String defaultCode) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country comes in lower case, so "cn" becomes "CN" below.
        String code = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(code) ? defaultCode : code.toUpperCase(Locale.US);
    }

    public static boolean isChina(Context context) {
        // The empty default means an unknown country never counts as China.
        return "CN".equals(getCountryCode(context, ""));
    }
}
