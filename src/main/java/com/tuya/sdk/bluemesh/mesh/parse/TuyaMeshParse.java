package com.tuya.sdk.bluemesh.mesh.parse;

import com.tuya.smart.android.blemesh.bean.DpsParseBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Base of the classic mesh dp parsers: what a parser does not handle does nothing. A parser
 * claims the dps of getDpsList().
 */
public abstract class TuyaMeshParse implements ITuyaMeshParse {

    /** A light's state handed to dealSwitchMessage. */
    public static class DevLight {
        public int brightness;

        public int getBrightness() {
            return brightness;
        }
    }

    /** The dps of one device: none handled here (a parser that handles some overrides it). */
    @Override
    public DpsParseBean sendParse(String dps) {
        return null;
    }

    @Override
    public void dealOnlineMessage(String dps, byte[] bytes) {
    }

    /** No status queries to send. */
    @Override
    public List<DpsParseBean> querySubDevStatus() {
        // A new list on each call, so a caller may add to it.
        return new ArrayList<>();
    }

    @Override
    public DpsParseBean getQueryCommand(String id) {
        return null;
    }

    /** Whether this parser claims every one of the given dp ids. */
    @Override
    public boolean isContainDp(Set dps) {
        // A null set is claimed by none, while an empty set is claimed by every parser, since
        // containsAll of nothing is true.
        return dps != null && Arrays.asList(getDpsList()).containsAll(dps);
    }
}
