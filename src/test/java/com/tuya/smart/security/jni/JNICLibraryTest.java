/*
 * Checks JNICLibrary's static list of check callbacks and how it maps status codes, then how it
 * behaves when the native library can't be loaded.
 */
package com.tuya.smart.security.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.tuya.smart.security.callback.ICheckCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A6: 004's security callbacks, and JNICLibrary with its native library absent. */
@RunWith(RobolectricTestRunner.class)
public class JNICLibraryTest {

    @Test
    public void a6CheckStatusReachesTheCallbacksAndTheAbsentLibraryIsReported() {
        final List<ICheckCallback.CheckStatus> statuses = new ArrayList<>();
        // Every status reported to this callback is appended to the list.
        ICheckCallback callback = statuses::add;
        JNICLibrary.addCheckCallback(callback);
        // Per the assertion below, -1 gives CHECK_FAILED, 0 gives CHECK_SUCCESS and 1 gives
        // DEFAULT.
        JNICLibrary.checkStatus(-1);
        JNICLibrary.checkStatus(0);
        JNICLibrary.checkStatus(1);
        JNICLibrary.removeCheckCallback(callback);
        // Reported after removal, so nothing is added and the list keeps three entries.
        JNICLibrary.checkStatus(-1);
        assertEquals(List.of(ICheckCallback.CheckStatus.CHECK_FAILED, ICheckCallback.CheckStatus.CHECK_SUCCESS,
                ICheckCallback.CheckStatus.DEFAULT), statuses);

        // The loader logs the missing library; the native call itself then fails, and nothing else.
        Application app = RuntimeEnvironment.getApplication();
        // The call reaches the native method, which throws UnsatisfiedLinkError.
        assertThrows(UnsatisfiedLinkError.class,
                () -> JNICLibrary.doCommandNative(app, 1, new byte[0], new byte[0], false, false));
        // getContext returns the same application that was passed to the failed call.
        assertSame(app, JNICLibrary.getContext());
        // A missing asset gives null rather than an exception.
        assertNull(JNICLibrary.readAsset("no-such-asset"));
    }
}
