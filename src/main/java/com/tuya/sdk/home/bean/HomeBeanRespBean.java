/*
 * Holds one home record read from a JSON response by fastjson: name, background, coordinates and
 * place text, ids, admin flag, role, status, control mode, leader contact, a power figure and two
 * client counts. Five fields are bound to JSON keys that differ from their Java names through
 * @JSONField, so search the wire name when tracing a response field. Every field is public and
 * also has a plain getter and setter, with no checks or derived values, so missing keys leave Java
 * defaults: null, 0, 0.0 or false.
 */
package com.tuya.sdk.home.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.tuya.smart.home.sdk.anntation.ControlMode;

/**
 * Nothing here is validated or copied, so callers own any range or null checks; lon and lat, for
 * example, are stored exactly as parsed.
 */
public class HomeBeanRespBean {

    public String name;
    public String background;

    public double lon;
    public double lat;
    public String geoName;
    public String detail;

    /**
     * The response key is "gid", not "homeId"; renaming this field or dropping the annotation
     * would leave homeId at 0 after parsing.
     */
    @JSONField(name = "gid")
    public long homeId;
    public long groupId;
    public long groupUserId;
    public boolean admin;

    /**
     * Filled from the "nickName" key, so the Java name and the wire name must be changed together.
     */
    @JSONField(name = "nickName")
    public String inviteName;

    /**
     * Read from the "dealStatus" key; the int is kept as received, with no mapping to named states
     * here.
     */
    @JSONField(name = "dealStatus")
    public int homeStatus;
    public int role;
    @ControlMode
    public String controlMode;

    public String leaderName;
    public String leaderMobile;

    // 能源
    public double power;

    /**
     * Bound to the "authClientCount" key.
     */
    @JSONField(name = "authClientCount")
    public int clientCount;

    /**
     * Bound to the "realOfflineCount" key; no relation to clientCount is checked, so nothing keeps
     * it at or below that count.
     */
    @JSONField(name = "realOfflineCount")
    public int errorClientCount;

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getInviteName() {
        return inviteName;
    }

    public void setInviteName(String inviteName) {
        this.inviteName = inviteName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getGeoName() {
        return geoName;
    }

    public void setGeoName(String geoName) {
        this.geoName = geoName;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public long getHomeId() {
        return homeId;
    }

    public void setHomeId(long homeId) {
        this.homeId = homeId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public int getHomeStatus() {
        return homeStatus;
    }

    public void setHomeStatus(int homeStatus) {
        this.homeStatus = homeStatus;
    }


    public @ControlMode String getControlMode() {
        return controlMode;
    }

    public void setControlMode(@ControlMode String controlMode) {
        this.controlMode = controlMode;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupUserId() {
        return groupUserId;
    }

    public void setGroupUserId(long groupUserId) {
        this.groupUserId = groupUserId;
    }

    public String getLeaderName() {
        return leaderName;
    }

    public void setLeaderName(String leaderName) {
        this.leaderName = leaderName;
    }

    public String getLeaderMobile() {
        return leaderMobile;
    }

    public void setLeaderMobile(String leaderMobile) {
        this.leaderMobile = leaderMobile;
    }

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public int getClientCount() {
        return clientCount;
    }

    public void setClientCount(int clientCount) {
        this.clientCount = clientCount;
    }

    public int getErrorClientCount() {
        return errorClientCount;
    }

    public void setErrorClientCount(int errorClientCount) {
        this.errorClientCount = errorClientCount;
    }

    @Override
    public String toString() {
        // Labels use Java field names rather than JSON keys, so a home parsed from {"gid":5}
        // prints homeId=5. Null strings print as 'null' in quotes.
        return "HomeBeanRespBean{" +
                "name='" + name + '\'' +
                ", background='" + background + '\'' +
                ", lon=" + lon +
                ", lat=" + lat +
                ", geoName='" + geoName + '\'' +
                ", homeId=" + homeId +
                ", groupId=" + groupId +
                ", groupUserId=" + groupUserId +
                ", admin=" + admin +
                ", inviteName='" + inviteName + '\'' +
                ", homeStatus=" + homeStatus +
                ", role=" + role +
                ", controlMode='" + controlMode + '\'' +
                ", leaderName='" + leaderName + '\'' +
                ", leaderMobile='" + leaderMobile + '\'' +
                ", power=" + power +
                ", clientCount=" + clientCount +
                ", errorClientCount=" + errorClientCount +
                '}';
    }
}
