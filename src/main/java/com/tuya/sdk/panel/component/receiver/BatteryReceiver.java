/*
 * Turns each battery broadcast into a BatteryEventModel and posts it on the SDK event bus; intents
 * with any other action are ignored.
 */
package com.tuya.sdk.panel.component.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.tuya.smart.sdk.TuyaSdk;

/**
 * Posts the battery state of each ACTION_BATTERY_CHANGED broadcast on the event bus.
 */
public class BatteryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // Full counts as charging too, so a full battery still on the charger reports true.
        boolean charge = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        // Integer division rounds down: level 2 of scale 3 gives 66. A missing scale counts as
        // 100, and a zero or negative scale gives 0 rather than dividing by zero.
        int percent = scale > 0 ? level * 100 / scale : 0;
        TuyaSdk.getEventBus().post(new BatteryEventModel(percent, charge));
    }
}
