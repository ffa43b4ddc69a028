/*
 * Carries one timer between screens as a Parcelable. writeToParcel flattens the fields, and
 * CREATOR rebuilds them through the protected constructor. Plain getters and setters cover the
 * rest. A bean made with the no-argument constructor starts with loops "0000000" and status 1.
 */
package com.tuya.smart.android.device.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One timer as the timer screens show it: the cloud id (id), or for task timers the timer id
 * (groupId), repeat loops ("0000000", Sunday first), time "HH:mm", dps value (JSON text) and status
 * (1 on, 0 off).
 */
public class AlarmTimerBean implements Parcelable {
    /**
     * Stays 0 until setId is called, since a long field defaults to 0.
     */
    private long id;
    private String groupId;
    private String loops = "0000000";
    private String value;
    private String time;
    private int status = 1;

    public AlarmTimerBean() {
    }

    /**
     * Reads the fields in exactly the order that writeToParcel writes them: a long, four strings,
     * then an int. Changing one side without the other misreads every field after the change.
     */
    protected AlarmTimerBean(Parcel in) {
        id = in.readLong();
        groupId = in.readString();
        loops = in.readString();
        value = in.readString();
        time = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(groupId);
        dest.writeString(loops);
        dest.writeString(value);
        dest.writeString(time);
        dest.writeInt(status);
    }

    /**
     * Returns 0 because the bean holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild the bean, or an array of them, from a Parcel. Parcelable needs this
     * public static field to be named CREATOR.
     */
    public static final Creator<AlarmTimerBean> CREATOR = new Creator<AlarmTimerBean>() {
        @Override
        public AlarmTimerBean createFromParcel(Parcel in) {
            return new AlarmTimerBean(in);
        }

        @Override
        public AlarmTimerBean[] newArray(int size) {
            return new AlarmTimerBean[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getLoops() {
        return loops;
    }

    public void setLoops(String loops) {
        this.loops = loops;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
