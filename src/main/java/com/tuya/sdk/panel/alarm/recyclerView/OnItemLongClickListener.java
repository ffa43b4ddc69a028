/*
 * Callback for a long press on a list row, given the row view and its position.
 */
package com.tuya.sdk.panel.alarm.recyclerView;

import android.view.View;

public interface OnItemLongClickListener {

    void onItemLongClick(View view, int position);

}
