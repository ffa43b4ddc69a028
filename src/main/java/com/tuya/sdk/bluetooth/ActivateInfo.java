package com.tuya.sdk.bluetooth;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The activate info sent to a device in parts: the params as JSON, cut into parts of at most type
 * bytes (the device's packet size); getData gives the next part on each call.
 */
public class ActivateInfo {
    public int type;
    public Map<String, Object> params;
    public byte[] data;
    public int offset;

    public byte[] getData() {
        if (data == null) {
            // Built once from the params on the first call; later changes to params are not seen.
            data = JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8);
        }
        // With 50 bytes and type 20 the parts are 20, 20 and 10 bytes, then empty arrays; a type
        // of 0 or less gives the whole rest at once.
        int end = type > 0 ? Math.min(data.length, offset + type) : data.length;
        // The start is kept no greater than the end, so calls after the last part give an empty
        // array.
        byte[] part = Arrays.copyOfRange(data, Math.min(offset, end), end);
        offset = end;
        return part;
    }

    public static class ActivateInfoBuilder {
        private final ActivateInfo info = new ActivateInfo();

        public ActivateInfoBuilder setType(int type) {
            info.type = type;
            return this;
        }

        public ActivateInfoBuilder setParams(Map<String, Object> params) {
            info.params = params;
            return this;
        }

        public ActivateInfo build() {
            return info;
        }
    }
}
