/*
 * Keeps one device record as public fields with getters but only some setters, so many fields are
 * written directly. Nested static beans describe the topology, the communication channels and the
 * OTA firmware modules. The outer mesh and node id accessors have no fields of their own and
 * delegate to the nested DeviceTopo, which ties them to the constructor's set-up.
 */
package com.tuya.smart.interior.device.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A device as the cloud answers it for a home; the device cache holds it by devId.
 */
public class DeviceRespBean {
    public String devId;
    public String name;
    public String iconUrl;
    public String productId;
    public String uuid;
    public String mac;
    public String localKey;
    public String devKey;
    public String category;
    public String timezoneId;
    public String ip;
    public String lat;
    public String lon;
    public String runtimeEnv;
    public String gatewayVerCAD;
    public String power;
    public boolean isShare;
    public boolean virtual;
    /**
     * Its getter is isCloudOnline, not isOnline, and it has no setter.
     */
    public boolean isOnline;
    /**
     * Write-only through setAreaId; there is no getter, so readers use the public field.
     */
    public long areaId;
    public long activeTime;
    public long resptime;
    public long sharedTime;
    public long errorCode;
    public long dpMaxTime;
    public long devAttribute;
    public long baseAttribute;
    public long protocolAttribute;
    public int displayOrder;
    public int homeDisplayOrder;
    /**
     * The constructor creates this as an empty HashMap, so getDps returns a map on a new bean; it
     * is null only if later set to null.
     */
    public Map<String, Object> dps;
    /**
     * Starts null, unlike dps; getDpsTime returns null until setDpsTime or a direct assignment
     * fills it.
     */
    public Map<String, Long> dpsTime;
    /**
     * dpName, skills and meta also start null, and none of them has a setter.
     */
    public Map<String, String> dpName;
    public Map<String, Object> skills;
    public OtaInfo otaInfo;
    /**
     * Not created by the constructor, unlike otaInfo and deviceTopo, so getCommunication returns
     * null on a new bean and callers need a null check.
     */
    public Communication communication;
    /**
     * Must stay non-null: getMeshId, setMeshId, getNodeId and setNodeId dereference it without a
     * check and throw NullPointerException if it is null.
     */
    public DeviceTopo deviceTopo;
    public Map<String, Object> meta;
    /**
     * These four fields have neither getter nor setter, so they are used as public fields; the
     * three ints default to 0.
     */
    public String parentCategory;
    public int wifiEnableState;
    public int zigBeeBleSubEnableStatus;
    public int masterGroupJoinStatus;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public String getDevKey() {
        return devKey;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public String getIp() {
        return ip;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getRuntimeEnv() {
        return runtimeEnv;
    }

    public String getGatewayVerCAD() {
        return gatewayVerCAD;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public boolean getIsShare() {
        return isShare;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public boolean isCloudOnline() {
        return isOnline;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setResptime(long resptime) {
        this.resptime = resptime;
    }

    public long getSharedTime() {
        return sharedTime;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public long getDpMaxTime() {
        return dpMaxTime;
    }

    public long getDevAttribute() {
        return devAttribute;
    }

    public long getBaseAttribute() {
        return baseAttribute;
    }

    public long getProtocolAttribute() {
        return protocolAttribute;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public int getHomeDisplayOrder() {
        return homeDisplayOrder;
    }

    public Map<String, Object> getDps() {
        return dps;
    }

    public Map<String, Long> getDpsTime() {
        return dpsTime;
    }

    public void setDpsTime(Map<String, Long> dpsTime) {
        this.dpsTime = dpsTime;
    }

    public Map<String, String> getDpName() {
        return dpName;
    }

    public Map<String, Object> getSkills() {
        return skills;
    }

    public OtaInfo getOtaInfo() {
        return otaInfo;
    }

    public Communication getCommunication() {
        return communication;
    }

    public DeviceTopo getDeviceTopo() {
        return deviceTopo;
    }

    /**
     * Pre-creates dps, otaInfo and deviceTopo. Every other reference field, including
     * communication, starts null, and the new DeviceTopo's mesh, node and parent ids are null too.
     */
    public DeviceRespBean() {
        dps = new HashMap<>();
        otaInfo = new OtaInfo();
        deviceTopo = new DeviceTopo();
    }

    /**
     * Returns deviceTopo.meshId, so on a new bean it is null until either setMeshId or
     * DeviceTopo.setMeshId fills it; both write the same field.
     */
    public String getMeshId() {
        return deviceTopo.meshId;
    }

    /**
     * Writes into the DeviceTopo this bean holds, so a reference obtained earlier from
     * getDeviceTopo sees the new value at once.
     */
    public void setMeshId(String meshId) {
        deviceTopo.meshId = meshId;
    }

    public String getNodeId() {
        return deviceTopo.nodeId;
    }

    public void setNodeId(String nodeId) {
        deviceTopo.nodeId = nodeId;
    }

    /** Where the device sits: its mesh, its node id in it and the gateway it hangs on. */
    public static class DeviceTopo {
        public String meshId;
        public String nodeId;
        public String parentDevId;

        public void setMeshId(String meshId) {
            this.meshId = meshId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public String getParentDevId() {
            return parentDevId;
        }

        public void setParentDevId(String parentDevId) {
            this.parentDevId = parentDevId;
        }
    }

    /** The node that the device talks through, and the channels (CommunicationEnum ordinals). */
    public static class Communication {
        public String communicationNode;
        /**
         * Initialized to an empty list, so getCommunicationModes returns an empty list, not null,
         * on a new Communication, even though the outer bean's communication field itself starts
         * null.
         */
        public List<CommunicationModuleT> communicationModes = new ArrayList<>();

        public String getCommunicationNode() {
            return communicationNode;
        }

        public void setCommunicationNode(String communicationNode) {
            this.communicationNode = communicationNode;
        }

        public List<CommunicationModuleT> getCommunicationModes() {
            return communicationModes;
        }
    }

    /**
     * Its type is an int matching CommunicationEnum.getType() codes, which equal the enum
     * ordinals; for example, 2 is BLE and 4 is SIGMESH.
     */
    public static class CommunicationModuleT {
        public int type;

        public int getType() {
            return type;
        }
    }

    /** Firmware modules by name (wifi, bluetooth, zigbee, mcu, ...) and the upgrade options. */
    public static class OtaInfo {
        /**
         * Initialized empty, so getOtaModuleMap returns an empty map, not null, on a new OtaInfo.
         */
        public Map<String, OTAMouldeMap> otaModuleMap = new HashMap<>();
        public boolean supportAuto;
        /**
         * Starts null, unlike otaModuleMap, and supportAuto defaults to false; getOtaUpgradeModes
         * returns null until this is filled.
         */
        public List<Integer> otaUpgradeModes;

        public Map<String, OTAMouldeMap> getOtaModuleMap() {
            return otaModuleMap;
        }

        public boolean isSupportAuto() {
            return supportAuto;
        }

        public List<Integer> getOtaUpgradeModes() {
            return otaUpgradeModes;
        }
    }

    /** One firmware module: versions (bv, pv, verSw) and upgrade status. */
    public static class OTAMouldeMap {
        /**
         * Versions are kept as strings, and String.compareTo puts "10.0" before "9.0", so
         * comparing them as text does not give version order.
         */
        public String bv;
        public String pv;
        public String verSw;
        public int upgradeStatus;

        public String getBv() {
            return bv;
        }

        public String getPv() {
            return pv;
        }

        public String getVerSw() {
            return verSw;
        }

        public int getUpgradeStatus() {
            return upgradeStatus;
        }
    }
}
