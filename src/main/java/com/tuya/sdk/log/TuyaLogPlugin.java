/*
 * Registers as the ITuyaLogPlugin component and forwards each analytics call unchanged to one
 * TuyaLogSdk instance, which does the reflective work. The init and dependencies hooks do nothing,
 * so the plugin is ready as soon as it is constructed. One SDK object is created with the plugin
 * and shared by every forwarded call.
 */
package com.tuya.sdk.log;

import android.app.Application;

import com.tuya.sdk.core.AbstractComponentService;
import com.tuya.smart.components.annotation.TuyaComponentsService;
import com.tuya.smart.interior.log.ITuyaLogPlugin;
import com.tuya.smart.sdk.api.ITemporaryCallBack;

import java.util.Map;

/**
 * The annotation ties this class to the ITuyaLogPlugin interface that it implements.
 */
@TuyaComponentsService(ITuyaLogPlugin.class)
class TuyaLogPlugin extends AbstractComponentService implements ITuyaLogPlugin {

    /**
     * Created together with the plugin, so the SDK constructor's class lookup runs once per plugin
     * instance.
     */
    private TuyaLogSdk mSdk=new TuyaLogSdk();

    public TuyaLogPlugin() {
    }

    @Override
    public void init(Application application) {
    }

    @Override
    public void event(String eventId, Map<String, Object> map) {
        mSdk.event(eventId,map);
    }

    @Override
    public void eventOnDebugTool(String eventId, Map<String, String> map) {
        mSdk.eventOnDebugTool(eventId,map);
    }

    @Override
    public void dependencies() {

    }

    @Override
    public void beginEvent(String event, Object eventObject, Map<String, Object> integerMap, Map<String, Object> stringMap) {
        // integerMap and stringMap arrive at the SDK as commonParams and privateParam, in that
        // order.
        mSdk.beginEvent(event,eventObject,integerMap,stringMap);
    }

    @Override
    public void trackEvent(Object eventObject, Map<String, Object> integerMap, Map<String, Object> stringMap) {
        mSdk.trackEvent(eventObject,integerMap,stringMap);
    }

    @Override
    public void endEvent(Object eventObject, Map<String, Object> integerMap, Map<String, Object> stringMap) {
        mSdk.endEvent(eventObject,integerMap,stringMap);
    }

    @Override
    public void temporaryEvent(String compId, String actionName, Map<String, Object> data,
                               int pushWhenCollectSize, ITemporaryCallBack temporaryCallBack) {
        // pushWhenCollectSize becomes the SDK's collectSize argument.
        mSdk.temporaryEvent(compId,actionName,data,pushWhenCollectSize,temporaryCallBack);
    }

    @Override
    public void pushTemporaryEvent(String compId, String actionName, ITemporaryCallBack mCallBack) {
        mSdk.pushTemporaryEvent(compId,actionName,mCallBack);
    }
}
