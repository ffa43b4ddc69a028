package com.tuya.smart.security.load;

import com.tuya.smart.android.common.utils.L;

public class TuyaLibraryLoader {
    /**
     * Loads a native library of the SDK. A library that the app does not ship is logged and left
     * out, so that the start goes on; the jobs that need it report their own error.
     */
    public static void securityLoadLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (Throwable t) {
            L.e("TuyaLibraryLoader", "native library " + name + " is absent: " + t.getMessage());
        }
    }
}
