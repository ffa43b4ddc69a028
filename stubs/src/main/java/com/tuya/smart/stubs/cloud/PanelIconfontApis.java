/*
 * Part of the cloud stand-in (see CloudServer): the panels' icon font (001_com IconfontBusiness).
 * Nothing in the SDK uploads a font, so the store holds what the one who runs the stand-in puts
 * there: item "current" of "iconfont" ({version}) and an item per font type in "cssttf".
 */
package com.tuya.smart.stubs.cloud;

public class PanelIconfontApis implements CloudServer.Apis {
    public static final String ICONFONT = "iconfont";
    public static final String CSSTTF = "cssttf";

    @Override
    public void register() {
        CloudServer.register("tuya.m.iconfont.version.get", request -> request.store.get(ICONFONT, "current"));
        CloudServer.register("tuya.m.cssttf.get", request -> request.store.get(CSSTTF, request.postData.getString("type")));
    }
}
