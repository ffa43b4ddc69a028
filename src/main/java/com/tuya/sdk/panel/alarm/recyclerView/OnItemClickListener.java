/*
 * Callback for a tap on a list row, given the row view and its position.
 */
package com.tuya.sdk.panel.alarm.recyclerView;

import android.view.View;

public interface OnItemClickListener {

    public void onItemClick(View view, int position);

}
