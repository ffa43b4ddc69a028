/*
 * Carries one timer-settable dp between screens as a Parcelable. Its two range lists pair up by
 * index: rangeKeys [true, false] with rangeValues ["On", "Off"] and selected 0 means true,
 * labelled "On". Nothing here checks that the lists have the same length or that the indexes fall
 * inside them.
 */
package com.tuya.smart.android.panel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A dp that a timer can set, as the panel script hands it over: its id and name, the values it can
 * take (rangeKeys) with their labels (rangeValues), the index selected by default (selected) and the
 * index chosen on the edit screen (realSelected).
 */
public class AlarmDpBean implements Parcelable {
    private String dpId;
    private String dpName;
    /**
     * Both lists start empty, so a new bean returns empty lists instead of null until a setter
     * replaces them.
     */
    private List<Object> rangeKeys = new ArrayList<>();
    private List<String> rangeValues = new ArrayList<>();
    /**
     * These indexes point into both range lists; any int is accepted.
     */
    private int selected;
    private int realSelected;

    public AlarmDpBean() {
    }

    protected AlarmDpBean(Parcel in) {
        dpId = in.readString();
        dpName = in.readString();
        // readList appends into the empty list created by the field initializer, and this class's
        // loader resolves the element classes. Write order must match writeToParcel.
        in.readList(rangeKeys, getClass().getClassLoader());
        // Unlike rangeKeys, this replaces the initial list with a new one built from the Parcel.
        rangeValues = in.createStringArrayList();
        selected = in.readInt();
        realSelected = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dpId);
        dest.writeString(dpName);
        // Each key must be a type Parcel can write, or writeList throws at run time.
        dest.writeList(rangeKeys);
        dest.writeStringList(rangeValues);
        dest.writeInt(selected);
        dest.writeInt(realSelected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmDpBean> CREATOR = new Creator<AlarmDpBean>() {
        @Override
        public AlarmDpBean createFromParcel(Parcel in) {
            return new AlarmDpBean(in);
        }

        @Override
        public AlarmDpBean[] newArray(int size) {
            return new AlarmDpBean[size];
        }
    };

    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public String getDpName() {
        return dpName;
    }

    public void setDpName(String dpName) {
        this.dpName = dpName;
    }

    public List<Object> getRangeKeys() {
        return rangeKeys;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through here.
     */
    public void setRangeKeys(List<Object> rangeKeys) {
        this.rangeKeys = rangeKeys;
    }

    public List<String> getRangeValues() {
        return rangeValues;
    }

    public void setRangeValues(List<String> rangeValues) {
        this.rangeValues = rangeValues;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getRealSelected() {
        return realSelected;
    }

    public void setRealSelected(int realSelected) {
        this.realSelected = realSelected;
    }
}
