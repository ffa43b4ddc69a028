/*
 * Holds the title and content TextViews of one alarm row and turns a tap anywhere on the row into
 * an OnItemClickListener call carrying the row's current adapter position. The adapter fills the
 * two views through the getters when binding.
 */
package com.tuya.sdk.panel.alarm.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tuya.sdk.panel.alarm.recyclerView.OnItemClickListener;
import com.tuya.smart.R;

public class AlarmDpListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnItemClickListener mListener;

    public TextView settingTitle;

    public TextView settingContent;


    public AlarmDpListViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);
        mListener = listener;
        settingTitle = (TextView) itemView.findViewById(R.id.setting_item_title);
        settingContent = (TextView) itemView.findViewById(R.id.setting_item_content);
        // The whole item view is the click target, so the view passed on is the row itself, which
        // lets the listener look up its content TextView by id.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no listener, taps are ignored.
        if (mListener != null) {
            mListener.onItemClick(view, getAdapterPosition());
        }
    }


    public TextView getSettingTitle() {
        return settingTitle;
    }

    public void setSettingTitle(TextView settingTitle) {
        this.settingTitle = settingTitle;
    }

    public TextView getSettingContent() {
        return settingContent;
    }

    public void setSettingContent(TextView settingContent) {
        this.settingContent = settingContent;
    }
}
