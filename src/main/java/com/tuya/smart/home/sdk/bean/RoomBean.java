/*
 * Pairs a long roomId with a name behind private fields, so access goes only through the getters
 * and setters; roomId reads 0 until set.
 */
package com.tuya.smart.home.sdk.bean;

public class RoomBean {
    private long roomId;
    private String name;

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
