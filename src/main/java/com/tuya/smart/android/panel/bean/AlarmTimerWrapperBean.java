/*
 * Carries one alarm timer between Android components as a Parcelable, together with its gateway,
 * device and group ids, its data-point list and an add/edit mode. writeToParcel and the Parcel
 * constructor must handle the fields in the same order: mode, gwId, devId, timer bean, dp list,
 * groupId. Any added field needs the same position in both methods.
 */
package com.tuya.smart.android.panel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tuya.smart.android.device.bean.AlarmTimerBean;

import java.util.ArrayList;
import java.util.List;

public class AlarmTimerWrapperBean implements Parcelable {

    /**
     * These are the values for mode. A new instance keeps the int default 0, which is MODE_ADD.
     */
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;
    private int mode;
    private String gwId;
    private String devId;
    private long groupId;
    private AlarmTimerBean alarmTimerBean;
    /**
     * The list starts empty because the Parcel constructor fills it with readTypedList, which
     * needs an existing list to fill.
     */
    private List<AlarmDpBean> alarmDpBeanList = new ArrayList<>();


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeString(this.gwId);
        dest.writeString(this.devId);
        dest.writeParcelable(this.alarmTimerBean, flags);
        dest.writeTypedList(this.alarmDpBeanList);

        // groupId is written last and read last in the constructor. Moving only one of the two
        // calls would shift every read after it.
        dest.writeLong(this.groupId);
    }

    public AlarmTimerWrapperBean() {
    }

    public AlarmTimerWrapperBean(Parcel in) {
        this.mode = in.readInt();
        this.gwId = in.readString();
        this.devId = in.readString();
        this.alarmTimerBean = in.readParcelable(AlarmTimerBean.class.getClassLoader());
        // Elements are rebuilt with AlarmDpBean.CREATOR to match the writeTypedList call in
        // writeToParcel.
        in.readTypedList(this.alarmDpBeanList, AlarmDpBean.CREATOR);

        this.groupId = in.readLong();
    }

    public static final Parcelable.Creator<AlarmTimerWrapperBean> CREATOR = new Parcelable.Creator<AlarmTimerWrapperBean>() {
        @Override
        public AlarmTimerWrapperBean createFromParcel(Parcel source) {
            return new AlarmTimerWrapperBean(source);
        }

        @Override
        public AlarmTimerWrapperBean[] newArray(int size) {
            return new AlarmTimerWrapperBean[size];
        }
    };

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public AlarmTimerBean getAlarmTimerBean() {
        return alarmTimerBean;
    }

    public void setAlarmTimerBean(AlarmTimerBean alarmTimerBean) {
        this.alarmTimerBean = alarmTimerBean;
    }

    public List<AlarmDpBean> getAlarmDpBeanList() {
        return alarmDpBeanList;
    }

    public void setAlarmDpBeanList(List<AlarmDpBean> alarmDpBeanList) {
        this.alarmDpBeanList = alarmDpBeanList;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
