/*
 * Backs a list of single-choice rows. setData hands in the items and the selected label, and
 * getView inflates or reuses a row, shows the item's text, shows the check image only on the row
 * equal to the selected label, and hides the divider on the last row. Only String items are bound,
 * so a reused row holding any other item type keeps its previous content.
 */
package com.tuya.sdk.panel.component.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tuya.smart.R;

import java.util.ArrayList;

public class SimpleListAdapter extends BaseAdapter {
    private static final String TAG = "SimpleListAdapter";
    protected final LayoutInflater mInflater;
    protected final Context mContext;
    /**
     * Held by reference from setData, and a null list makes getCount report zero.
     */
    protected ArrayList<Object> mItems;
    /**
     * Compared with TextUtils.equals, so a null selection matches no String item.
     */
    protected String mSelectedItem;

    public SimpleListAdapter(Context mContext) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public void setData(ArrayList<Object> itemList, String selItem) {
        mItems = itemList;
        mSelectedItem = selItem;
    }

    @Override
    public int getCount() {
        return null == mItems ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null == mItems ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflated without a parent, so layout params declared on the row's root in XML are
            // not applied.
            convertView = mInflater.inflate(R.layout.dialog_bottom_list_item, null);
        }
        ImageView selected = ViewHolder.get(convertView, R.id.selected);
        TextView text = ViewHolder.get(convertView, R.id.text);
        View line = ViewHolder.get(convertView, R.id.line);
        Object item = mItems.get(position);
        if (item instanceof String) {
            String itemString = (String) item;
            text.setText(itemString);
            selected.setVisibility(TextUtils.equals(itemString, mSelectedItem) ?
                    View.VISIBLE : View.GONE);
            // The divider is hidden only on the final row: with 3 items, position 2 gets GONE and
            // positions 0 and 1 get VISIBLE. Both branches set visibility because rows are reused.
            line.setVisibility(position == mItems.size() - 1 ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }
}
