/*
 * The three lists are public fields, and the getters return them directly without copying, so a
 * caller that edits a returned list edits the bean. rooms and deviceList have no setters.
 */
package com.tuya.smart.home.sdk.bean;

import com.tuya.sdk.home.bean.HomeBeanRespBean;
import com.tuya.smart.lighting.sdk.bean.AreaBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.List;

/**
 * A home as the cloud answers it, with its rooms, areas and devices.
 */
public class HomeBean extends HomeBeanRespBean {
    public List<RoomBean> rooms;
    public List<AreaBean> collectionList;
    public List<DeviceBean> deviceList;

    public List<RoomBean> getRooms() {
        return rooms;
    }

    public List<AreaBean> getCollectionList() {
        return collectionList;
    }

    public void setCollectionList(List<AreaBean> collectionList) {
        this.collectionList = collectionList;
    }

    public List<DeviceBean> getDeviceList() {
        return deviceList;
    }
}
