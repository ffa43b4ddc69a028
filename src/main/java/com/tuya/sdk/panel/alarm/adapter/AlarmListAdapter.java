/*
 * Binds each AlarmTimerBean in the list to a row showing its time, its repeat text, the dps it
 * sets (as names and labels), and an on/off switch. The caller supplies the dp descriptions
 * through setDpBean, which turn raw dp values into text, and the listeners for clicks, long clicks
 * and switch toggles. Toggling a switch leaves the bean unchanged and only asks
 * OnModifyTimerListener for the new status. The caller then calls setSwitchButtonChecked or
 * deleteData to bring the rows back in line with the beans.
 */
package com.tuya.sdk.panel.alarm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.panel.alarm.recyclerView.BaseArrayAdapter;
import com.tuya.sdk.panel.alarm.recyclerView.OnItemClickListener;
import com.tuya.sdk.panel.alarm.recyclerView.OnItemLongClickListener;
import com.tuya.sdk.panel.common.utils.CommonUtil;
import com.tuya.smart.R;
import com.tuya.smart.android.device.bean.AlarmTimerBean;
import com.tuya.smart.android.panel.bean.AlarmDpBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rows of the timer list: time, repeat days, the dps the timer sets, and an on/off switch that
 * asks the listener to change the timer's status.
 */
public class AlarmListAdapter extends BaseArrayAdapter<AlarmTimerBean, AlarmListAdapter.AlarmViewHolder> {

    public interface OnModifyTimerListener {
        /**
         * value is the status wanted: 1 for on, 0 for off, taken from the row's switch.
         */
        void modifyTimer(AlarmTimerBean alarmTimerBean, int value);
    }

    private final boolean mIsTimeMode12;
    /**
     * Starts empty so that getDpsText works before setDpBean is called. setDpBean must not receive
     * null, or getDpsText throws for any timer with a value.
     */
    private List<AlarmDpBean> mDpBeans = new ArrayList<>();
    private String mGwId;
    private String mDevId;
    private long mGroupId;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnModifyTimerListener mOnModifyTimerListener;

    public AlarmListAdapter(Context context, int resource, List<AlarmTimerBean> data, boolean isTimeMode12) {
        super(context, resource, data);
        mIsTimeMode12 = isTimeMode12;
    }

    public void setDpBean(List<AlarmDpBean> dpBeans) {
        mDpBeans = dpBeans;
    }

    public void setGwId(String gwId) {
        mGwId = gwId;
    }

    public void setDevId(String devId) {
        mDevId = devId;
    }

    public void setGroupId(long groupId) {
        mGroupId = groupId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnModifyTimerListener(OnModifyTimerListener listener) {
        mOnModifyTimerListener = listener;
    }

    /**
     * Removes the row of the timer with that id (a timer of a task keeps its id in groupId): a
     * reload may have put a new bean for the same timer in the list since the row was pressed.
     */
    public void deleteData(AlarmTimerBean timer) {
        for (int i = 0; i < mData.size(); i++) {
            // Both the id and the groupId must match. Only the first matching row is removed, and
            // the whole list is renotified.
            if (mData.get(i).getId() == timer.getId() && TextUtils.equals(mData.get(i).getGroupId(), timer.getGroupId())) {
                mData.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Shows the timer's current status on its row again (after a change, or a refused one).
     */
    public void setSwitchButtonChecked(AlarmTimerBean timer) {
        // contains goes by the bean's equals. notifyDataSetChanged rebinds every row, which resets
        // each switch from its bean's status and so undoes a toggle the listener refused.
        if (mData.contains(timer)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlarmViewHolder(mInflater.inflate(mResource, parent, false));
    }

    @Override
    public void onBindViewHolder(final AlarmViewHolder holder, int position) {
        final AlarmTimerBean timer = mData.get(position);
        holder.time.setText(formatTime(timer.getTime()));
        holder.repeat.setText(getRepeatText(timer.getLoops()));
        holder.dps.setText(getDpsText(timer.getValue()));
        // The old listener is cleared before setChecked, so that setting a recycled row to its
        // bean's status does not fire modifyTimer for a change the user never made.
        holder.timerSwitch.setOnCheckedChangeListener(null);
        // Only status 1 shows as on; any other value shows as off.
        holder.timerSwitch.setChecked(timer.getStatus() == 1);
        holder.timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mOnModifyTimerListener != null) {
                    mOnModifyTimerListener.modifyTimer(timer, isChecked ? 1 : 0);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The position is read at click time rather than captured at bind, because
                    // rows can shift after binding. It can be RecyclerView.NO_POSITION (-1) while
                    // the list is being laid out.
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemLongClickListener != null) {
                    mOnItemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press even without a listener, so no click
                // follows it.
                return true;
            }
        });
    }

    /**
     * "HH:mm", or "hh:mm AM/PM" in 12-hour mode.
     */
    private String formatTime(String time) {
        // In 24-hour mode, and for a null time or a time without a colon, the string is shown
        // unchanged.
        if (!mIsTimeMode12 || time == null || !time.contains(":")) {
            return time;
        }
        String[] split = time.split(":");
        // The part before the first colon must be an integer, or parseInt throws. For example,
        // "13:05" gives hour 13, the pm string and hour12 1, so "01:05" followed by the pm string;
        // "00:30" gives hour12 12 with the am string.
        int hour = Integer.parseInt(split[0]);
        String meridiem = mContext.getString(hour >= 12 ? R.string.timer_pm : R.string.timer_am);
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.US, "%02d:%s %s", hour12, split[1], meridiem);
    }

    private String getRepeatText(String loops) {
        // An empty loop string and all zeros both read as a one-off timer, and all ones as every
        // day; any other pattern is worded by CommonUtil.
        if (TextUtils.isEmpty(loops) || "0000000".equals(loops)) {
            return mContext.getString(R.string.clock_timer_once);
        } else if ("1111111".equals(loops)) {
            return mContext.getString(R.string.everyday);
        }
        return CommonUtil.getRepeatString(mContext, loops);
    }

    /**
     * "name: label" of each dp the timer sets, by the labels the panel gave for its values.
     */
    private String getDpsText(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // value must be a JSON object mapping dp ids to values.
        Map<String, Object> dps = JSONObject.parseObject(value);
        for (Map.Entry<String, Object> dp : dps.entrySet()) {
            for (AlarmDpBean dpBean : mDpBeans) {
                if (!TextUtils.equals(dpBean.getDpId(), dp.getKey())) {
                    continue;
                }
                List<Object> keys = dpBean.getRangeKeys();
                // The loop stops at the shorter of the two lists, so a key without a label is
                // skipped. Keys and values compare as strings: with rangeKeys [true,false],
                // rangeValues ["On","Off"] and a value {"1":false}, dp 1 named Power gives "Power:
                // Off".
                for (int i = 0; i < keys.size() && i < dpBean.getRangeValues().size(); i++) {
                    if (keys.get(i) != null && String.valueOf(keys.get(i)).equals(String.valueOf(dp.getValue()))) {
                        // Entries are separated by two spaces. A dp with no matching bean or key
                        // adds nothing.
                        if (text.length() > 0) {
                            text.append("  ");
                        }
                        text.append(dpBean.getDpName()).append(": ").append(dpBean.getRangeValues().get(i));
                    }
                }
            }
        }
        return text.toString();
    }

    public static class AlarmViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView repeat;
        final TextView dps;
        final CompoundButton timerSwitch;

        AlarmViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain these four ids; otherwise the fields are null and
            // binding throws.
            time = itemView.findViewById(R.id.tv_timer_time);
            repeat = itemView.findViewById(R.id.tv_timer_repeat);
            dps = itemView.findViewById(R.id.tv_timer_dps);
            timerSwitch = itemView.findViewById(R.id.sw_timer);
        }
    }
}
