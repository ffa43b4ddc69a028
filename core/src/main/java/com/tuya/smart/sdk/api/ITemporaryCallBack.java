package com.tuya.smart.sdk.api;

import java.util.List;
import java.util.Map;

/**
 * Handed the data collected for a temporary event; returns what is to be reported.
 */
public interface ITemporaryCallBack {
    /**
     * The list it returns, not temporaryDatas, is what gets reported.
     */
    List<Map<String, Object>> onHandler(String compId, String actionName, List<Map<String, Object>> temporaryDatas);
}
