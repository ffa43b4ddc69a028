package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.blemesh.bean.DpsParseBean;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 空实现，所有方法返回空值。
 */
public class NoOpDpsHandler extends BaseDpParser {

    /**
     * The two parse methods return null, so callers must null-check. The string and collection
     * methods return empty values, and queryDps never calls its callback.
     */
    @Override
    public DpsParseBean parseDpsPayload(String message) {
        return null;
    }

    @Override
    public DpsParseBean parseDpsStatus(String message) {
        return null;
    }

    @Override
    public String formatDps(String dps) {
        return "";
    }

    @Override
    public String buildDpsCommand(String meshId, byte devType, byte[] data, String uid) {
        return "";
    }

    @Override
    public String queryDps(String meshId, BaseDpParser.DpsCallback callback, DeviceBean device) {
        return "";
    }

    @Override
    public List<DpsParseBean> getDpsList() {
        return new ArrayList<>();
    }

    @Override
    public String[] getDpsKeys() {
        return new String[0];
    }
}
