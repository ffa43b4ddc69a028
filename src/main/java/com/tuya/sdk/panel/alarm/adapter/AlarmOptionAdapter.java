/*
 * Lists options, each an Integer used as a string resource id, with a check mark per row switched
 * by the character at the same index in mOption: '1' shows it, anything else hides it.
 * setOptionList replaces the list and the string together so they stay aligned; mOption needs at
 * least as many characters as there are items. The last row hides its divider line.
 */
package com.tuya.sdk.panel.alarm.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tuya.smart.R;

import java.util.ArrayList;

public class AlarmOptionAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private static final String TAG = "AlarmOptionAdapter";

    private String mOption;

    public ArrayList<Integer> getOptionList() {
        return mNameList;
    }

    public void setOptionList(ArrayList<Integer> optionList, String option) {
        mNameList = optionList;
        mOption = option;
    }

    private ArrayList<Integer> mNameList = new ArrayList<>();

    public AlarmOptionAdapter(Activity acti, String option) {
        mInflater = LayoutInflater.from(acti);
        mOption = option;
    }

    @Override
    public int getCount() {
        return mNameList.size();
    }

    @Override
    public Integer getItem(int position) {
        return mNameList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh row is inflated every call, so a divider hidden for
        // the last row never carries over to another row.
        convertView = mInflater.inflate(R.layout.panel_list_choose_clock_day, parent, false);
        TextView name = (TextView) convertView.findViewById(R.id.tv_weekday);
        // The Integer unboxes to int, so this uses setText(int) and shows the string resource with
        // that id.
        name.setText(mNameList.get(position));

        View flag = convertView.findViewById(R.id.iv_choose);
        convertView.setTag(flag);
        // For example, mOption "0110" shows the mark on rows 1 and 2 only.
        flag.setVisibility(mOption.charAt(position) == '1' ? View.VISIBLE : View.GONE);
        // With 7 items, only position 6 loses its divider.
        if (position == (getCount() - 1)) {
            convertView.findViewById(R.id.line_long).setVisibility(View.GONE);
        }

        return convertView;
    }
}
