package com.tuya.smart.sdk.bean.cache;

/**
 * One entry of the device cache.
 */
public class CacheObj<T> {
    /**
     * content is public and can be replaced in place. DeviceBean reads through it on every call.
     */
    public T content;

    public CacheObj(T content) {
        this.content = content;
    }
}
