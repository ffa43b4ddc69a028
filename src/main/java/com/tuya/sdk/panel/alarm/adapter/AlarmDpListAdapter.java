/*
 * Shows alarm data points as rows of name and currently chosen label, and lets the user change the
 * choice in a single-choice dialog. Each holder made here gets the one shared click listener; on
 * confirm it updates the tapped row's text and writes the chosen index back into that row's bean,
 * so later binds show the same label.
 */
package com.tuya.sdk.panel.alarm.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tuya.sdk.panel.alarm.recyclerView.BaseArrayAdapter;
import com.tuya.sdk.panel.alarm.recyclerView.OnItemClickListener;
import com.tuya.sdk.panel.common.utils.DialogUtil;
import com.tuya.smart.R;
import com.tuya.smart.android.panel.bean.AlarmDpBean;

import java.util.List;

public class AlarmDpListAdapter extends BaseArrayAdapter<AlarmDpBean, AlarmDpListViewHolder> {


    public AlarmDpListAdapter(Context context, int resource, List<AlarmDpBean> data) {
        super(context, resource, data);
    }


    @Override
    public AlarmDpListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every holder receives the same mOnItemClickListener, so the click behaviour is defined
        // once below for all rows.
        return new AlarmDpListViewHolder(mInflater.inflate(mResource, null), mOnItemClickListener);
    }

    @Override
    public void onBindViewHolder(AlarmDpListViewHolder alarmDpListViewHolder, int i) {
        AlarmDpBean alarmDpBean = mData.get(i);
        alarmDpListViewHolder.getSettingTitle().setText(alarmDpBean.getDpName());
        // getRealSelected must be a valid index into getRangeValues, e.g. values [Off, Low, High]
        // with selection 2 shows "High".
        alarmDpListViewHolder.getSettingContent().setText(alarmDpBean.getRangeValues().get(alarmDpBean.getRealSelected()));
    }


    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(final View view, final int position) {
            // position comes from the holder's getAdapterPosition at click time, so it picks the
            // bean now at that row.
            final AlarmDpBean alarmDpBean = mData.get(position);
            DialogUtil.singleChoiceDialog(mContext, alarmDpBean.getDpName(), alarmDpBean.getRangeValues().toArray(new String[0]), alarmDpBean.getRealSelected(), new DialogUtil.SingleChoiceDialogInterface() {
                @Override
                public void onPositive(DialogInterface dialog, int which) {
                    ((TextView)(view.findViewById(R.id.setting_item_content))).setText(alarmDpBean.getRangeValues().get(which));
                    // Saving the index keeps the bean in step with the text set just above, so
                    // rebinding this row shows the same label.
                    alarmDpBean.setRealSelected(which);

                }

                // Cancelling leaves both the row text and the stored selection unchanged.
                @Override
                public void onNegative(DialogInterface dialog) {

                }
            });
        }
    };

}
