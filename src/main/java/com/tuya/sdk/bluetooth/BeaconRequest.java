/*
 * Carries one command for a beacon device: the command byte, its payload, the key, the address,
 * retry limits, a timeout, a sequence number and the callback that sends it. Instances are made
 * through the nested Builder, which writes the private fields directly. After build, only the
 * retry counts and the sequence number can change through setters.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.HexUtil;

public class BeaconRequest {

    /**
     * Sent first; the payload goes in params.
     */
    private byte cmd;                       // 命令
    private byte[] params;                  // 要发送的数据
    private String secretKey;              // 加密的key
    private String mac;                    //蓝牙mac
    private String devId;
    /**
     * Starts at 0, so a timeout gets no retry unless the Builder sets a count.
     */
    private int timeoutRetryCount = 0;// 超时重试次数
    /**
     * Starts at 3, and only the setter can change it; the Builder has no method for it.
     */
    private int snErrorRetryCount = 3;// sn错误重试次数

    /**
     * The default of 5000 ms is kept unless withDuration gets a value above 200.
     */
    private long duration = 5 * 1000; // 超时时间:ms
    /**
     * Not set by the Builder; the sender assigns it through setSn before the request goes out.
     */
    private long sn;                  // 包序列号，用于标识
    /**
     * Holds the callback from withTransport; null if withTransport was never called.
     */
    private BeaconConnector.BeaconCallback transport;

    public byte getCmd() {
        return cmd;
    }

    public byte[] getParams() {
        return params;
    }

    public String getSecretKey() {
        return secretKey;
    }


    public String getMac() {
        return mac;
    }

    public String getDevId() {
        return devId;
    }

    public long getDuration() {
        return duration;
    }


    public int getTimeoutRetryCount() {
        return timeoutRetryCount;
    }

    public void setTimeoutRetryCount(int timeoutRetryCount) {
        this.timeoutRetryCount = timeoutRetryCount;
    }

    public int getSnErrorRetryCount() {
        return snErrorRetryCount;
    }

    public void setSnErrorRetryCount(int snErrorRetryCount) {
        this.snErrorRetryCount = snErrorRetryCount;
    }


    public void setSn(long sn) {
        this.sn = sn;
    }

    public long getSn() {
        return sn;
    }

    public BeaconConnector.BeaconCallback getTransport() {
        return transport;
    }

    @Override
    public String toString() {
        // The secret key is masked, so this string does not carry it into any log it is printed to.
        return "TyBeaconRequest{" +
                "cmd=" + cmd +
                ", params=" + HexUtil.bytesToHex(params) +
                ", secretKey='" + (secretKey == null ? null : "***") + '\'' +
                ", mac='" + mac + '\'' +
                ", devId='" + devId + '\'' +
                ", timeoutRetryCount=" + timeoutRetryCount +
                ", snErrorRetryCount=" + snErrorRetryCount +
                ", duration=" + duration +
                ", sn=" + sn +
                '}';
    }


    /**
     * Every call to build returns the same instance, so with* calls made after build still change
     * a request that was already handed out.
     */
    public static class Builder {

        private BeaconRequest request = new BeaconRequest();

        public Builder() {
        }

        /**
         * 设置命令
         *
         * @param cmd 命令
         * @return Builder
         */
        public Builder withCmd(byte cmd) {
            request.cmd = cmd;
            return this;
        }

        /**
         * 设置参数
         *
         * @param params 参数byte数组
         * @return Builder
         */
        public Builder withParams(byte[] params) {
            request.params = params;
            return this;
        }

        /**
         * 设置参数
         *
         * @param params 参数hex string
         * @return Builder
         */
        public Builder withParamsHex(String params) {
            // The hex string is converted to bytes once, here, and the bytes replace any earlier
            // params.
            request.params = HexUtil.hexToBytes(params);
            return this;
        }

        /**
         * 设置参数
         *
         * @param param 参数单byte
         * @return Builder
         */
        public Builder withParamByte(byte param) {
            // Wraps one byte as a one-element payload and replaces any earlier params.
            request.params = new byte[]{param};
            return this;
        }

        /**
         * 设置加密key
         *
         * @param secretKey 密钥字符串
         * @return Builder
         */
        public Builder withSecretKey(String secretKey) {
            request.secretKey = secretKey;
            return this;
        }

        /**
         * 设置devId
         *
         * @param devId 设备id
         * @return Builder
         */
        public Builder withDevId(String devId) {
            request.devId = devId;
            return this;
        }

        /**
         * 设置mac，去掉其中的冒号
         *
         * @param mac 请求的mac地址 xx:yy:zz:cc
         * @return Builder
         */
        public Builder withMac(String mac) {
            // A null mac leaves the field as it was. Otherwise every colon is removed, so
            // "AA:BB:CC" is stored as "AABBCC".
            if (mac != null)
                request.mac = mac.replaceAll(":", "");
            return this;
        }

        /**
         * 请求回调
         *
         * @return Builder
         */
        public Builder withTransport(BeaconConnector.BeaconCallback response) {
            request.transport = response;
            return this;
        }


        /**
         * 设置超时重试次数
         *
         * @return Builder
         */
        public Builder withTimeoutRetryCount(int timeoutRetryCount) {
            request.setTimeoutRetryCount( timeoutRetryCount);
            return this;
        }


        /**
         * 设置超时时间，不大于200毫秒时忽略
         *
         * @param duration 时间毫秒
         * @return Builder
         */
        public Builder withDuration(long duration) {
            // Values of 200 or less are ignored. For example, 150 keeps the default of 5000 ms,
            // while 3000 replaces it.
            if (duration > 200) {
                request.setDuration(duration);
            }
            return this;
        }

        public BeaconRequest build() {
            return request;
        }
    }

    /**
     * Private, but the nested Builder can still call it, so a duration can only be set through
     * withDuration and its lower bound.
     */
    private void setDuration(long duration) {
        this.duration = duration;
    }
}
