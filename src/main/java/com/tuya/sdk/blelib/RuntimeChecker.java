package com.tuya.sdk.blelib;

/**
 * Interface with one no-argument void method, checkRuntime, which implementers define.
 */
public interface RuntimeChecker {
    public void checkRuntime();
}
