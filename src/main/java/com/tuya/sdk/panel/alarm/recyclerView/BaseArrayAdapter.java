/*
 * Keeps the caller's list, with null replaced by an empty ArrayList, plus the context, its
 * LayoutInflater and one row layout id. Subclasses use these to create and bind rows, and the item
 * count is the list's size.
 */
package com.tuya.sdk.panel.alarm.recyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items, whose rows are inflated from one layout.
 */
public abstract class BaseArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final int mResource;
    protected List<T> mData;

    public BaseArrayAdapter(Context context, int resource, List<T> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        // The list is kept by reference, not copied, so the caller's later changes show once the
        // adapter is notified.
        mData = data == null ? new ArrayList<T>() : data;
    }

    public void setData(List<T> data) {
        // This does not notify; the caller must call notifyDataSetChanged afterwards.
        mData = data == null ? new ArrayList<T>() : data;
    }

    public List<T> getData() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
